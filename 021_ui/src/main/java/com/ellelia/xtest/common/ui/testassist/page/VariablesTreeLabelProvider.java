/*
 * Supplies icons, text and foreground colour for the nodes built by VariablesTreeContentProvider.
 * Category nodes get a folder icon and a fixed caption. Value nodes get a variable icon and text
 * taken from the node's MethodCall, with object ids resolved through the call's JUnitRunInputData.
 * The PageDataManager gives a focused instance id, and any value node that shows that id gets a
 * highlight colour, so one object stands out wherever it appears.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.IColorProvider;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;
import com.ellelia.xtest.common.ui.testassist.flow.ExceptionInfo;
import com.ellelia.xtest.common.ui.testassist.flow.IArgValue;
import com.ellelia.xtest.common.ui.testassist.flow.InstanceInfo;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.tree.ILabelProvider;

public class VariablesTreeLabelProvider implements ILabelProvider, IColorProvider {

  private final PageDataManager _dataManager;

  /**
   * The data manager is used only to read the focused instance id when choosing colours.
   */
  VariablesTreeLabelProvider(PageDataManager dataManager_) {
    _dataManager = dataManager_;
  }

  public IXTestImage getImage(Object element_) {
    if (!(element_ instanceof VariablesTreeContentProvider.VariablesTreeNode)) {
      return null;
    }

    VariablesTreeContentProvider.VariablesTreeNode node = (VariablesTreeContentProvider.VariablesTreeNode)element_;
    switch (node.getType()) {
      case This:
      case Outcome:
      case Exception:
      case Arguments: {
        return UCommonImageProvider.getInstance().getImage("folder.gif");
      }
      case ThisValue:
      case OutcomeValue:
      case ExceptionValue:
      case ArgumentsValue: {
        return UCommonImageProvider.getInstance().getImage("uta/variable.gif");
      }
    }

    return null;
  }

  public String getText(Object element_) {
    if (!(element_ instanceof VariablesTreeContentProvider.VariablesTreeNode)) {
      return null;
    }

    VariablesTreeContentProvider.VariablesTreeNode node = (VariablesTreeContentProvider.VariablesTreeNode)element_;
    MethodCall methodCall = node.getMethodCall();
    // The input data is fetched once here because several value cases resolve ids against it.
    JUnitRunInputData inputData = methodCall.getInputData();
    switch (node.getType()) {
      case This:
        return "This";
      case ThisValue:
        return getInstanceText(methodCall.getInstanceId(), inputData);
      case Outcome:
        return "Outcome";
      // A String result is shown as it is, and a Long is treated as an instance id and resolved
      // like the receiver. Any other result, null included, gives an empty label.
      case OutcomeValue: {
        Object result = methodCall.getResult();
        if (result instanceof String) {
          return (String)result;
        }
        else if (result instanceof Long) {
          return getInstanceText((Long)result, inputData);
        }
        return "";
      }
      case Exception:
        return "Exception thrown";
      case ExceptionValue:
        return getExceptionText(methodCall.getExceptionId(), methodCall.getExceptionInfo());
      case Arguments:
        return "Arguments";
      case ArgumentsValue: {
        // This guards the cast, since only an ArgumentNode knows which argument it stands for.
        if (!(element_ instanceof VariablesTreeContentProvider.ArgumentNode)) {
          return null;
        }
        int argIdx = ((VariablesTreeContentProvider.ArgumentNode)element_).getArgumentIdx();
        IArgValue arg = methodCall.getArguments()[argIdx];
        // A recorded text value takes priority. Only when it is null is the argument resolved as
        // an object reference through its id.
        String value = arg.getValue();
        if (value != null) {
          return value;
        }
        return getInstanceText(arg.getObjectId(), inputData);
      }
    }

    return null;
  }

  public String getTooltip(Object element_) {
    return null;
  }

  /**
   * An id of zero or below reads as "null". Otherwise the text is the type display, then " =
   * 'abc'" when a value abc was recorded, then " (id = 7)" for id 7. An id with no recorded info
   * gives "unknown (id = 7)".
   */
  private String getInstanceText(long instanceId_, JUnitRunInputData inputData_) {
    if (instanceId_ <= 0) {
      return "null";
    }
    else {
      StringBuffer sb = new StringBuffer();
      InstanceInfo instanceInfo = inputData_.getInstanceInfo(instanceId_);
      if (instanceInfo != null) {
        sb.append(inputData_.getTypeDisplay(instanceInfo, true));
        String value = instanceInfo.getValue();
        if (value != null) {
          sb.append(" = '").append(value).append("'");
        }
      }
      else {
        sb.append("unknown");
      }
      sb.append(" (id = ").append(instanceId_).append(")");
      return sb.toString();
    }
  }
  
  /**
   * The class name is used when info exists and "unknown" otherwise, and the id is always
   * appended, as in "unknown (id = 3)".
   */
  private String getExceptionText(long exceptionId_, ExceptionInfo exceptionInfo_){
    StringBuffer sb = new StringBuffer();
    if (exceptionInfo_ == null) {
      sb.append("unknown");
    }
    else {
      sb.append(exceptionInfo_.getClassName());
    }
    sb.append(" (id = ").append(exceptionId_).append(")");
    return sb.toString();
  }

  public XColor getForeground(Object element_) {
    // With no focus, meaning an id of zero or below, highlighting is off for every element before
    // any node is examined.
    long instanceId = _dataManager.getFocusedInstanceId();
    if (instanceId <= 0) {
      return null;
    }
    if (!(element_ instanceof VariablesTreeContentProvider.VariablesTreeNode)) {
      return null;
    }
    VariablesTreeContentProvider.VariablesTreeNode node = (VariablesTreeContentProvider.VariablesTreeNode)element_;
    MethodCall methodCall = node.getMethodCall();
    // Category nodes have no case here and get no colour. Each value case compares the focused id
    // with the id that node displays.
    switch(node.getType()){
      case ThisValue:
        return (instanceId == methodCall.getInstanceId()) ? new XColor(120,0,0) : null;
      case OutcomeValue:{
        Object result = methodCall.getResult();
        // A String result carries no object id, so only a Long result can match the focus.
        if (!(result instanceof Long)) {
          return null;
        }
        return (instanceId == ((Long)result).longValue()) ? new XColor(120,0,0) : null;
      }
      case ExceptionValue:
        return (instanceId == methodCall.getExceptionId()) ? new XColor(120,0,0) : null;
      case ArgumentsValue:{
        if (!(element_ instanceof VariablesTreeContentProvider.ArgumentNode)) {
          return null;
        }
        int argIdx = ((VariablesTreeContentProvider.ArgumentNode)element_).getArgumentIdx();
        IArgValue argument = methodCall.getArguments()[argIdx];
        long objectId = argument.getObjectId();
        return (instanceId == objectId) ? new XColor(120,0,0) : null;
      }
    }
    return null;
  }

  public XColor getBackground(Object element_) {
    return null;
  }
  
}
