package com.ellelia.xtest.common.ui.testassist.page;

/**
 * Defines possible UI states
 *
 */
enum ResultUIState
{
  /** normal state of result */
  Normal,

  /** result is focused by user */
  Focused,

  /** result is disabled (because some other result is focused) */
  Disabled
}
