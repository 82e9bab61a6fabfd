/*
 * Element and attribute names for the XML of test associations, and for the per-tag URL elements
 * that IssueTrackingTagsUtil.storeIssueTrackingAssocs writes under an AssocUrls element.
 */
package com.ellelia.xtest.common.issuetracking;

public interface IIssueTrackingXmlTags 
{
  String TEST_ASSOCIATIONS_TAG = "assoc"; //$NON-NLS-1$
  
  String ASSOC_ID_ATTR = "id"; //$NON-NLS-1$
  
  String ASSOC_TYPE_ATTR = "tag"; //$NON-NLS-1$

  String ASSOCIATION_URLS_TAG = "AssocUrls"; //$NON-NLS-1$
  
  String TYPE_TAG = "Tag"; //$NON-NLS-1$

  String URL_ATTR = "url"; //$NON-NLS-1$
  
  String TAG_ATTR = "name"; //$NON-NLS-1$
  
  String TAG_DISPLAY_ATTR = "disp"; //$NON-NLS-1$
}
