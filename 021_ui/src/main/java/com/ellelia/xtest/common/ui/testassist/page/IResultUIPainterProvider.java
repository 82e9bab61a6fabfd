/*
 * Exposes the painter that supplies a result's icon and flow-tree styling.
 */
package com.ellelia.xtest.common.ui.testassist.page;

public interface IResultUIPainterProvider {
   IResultUIPainter getPainter();
}
