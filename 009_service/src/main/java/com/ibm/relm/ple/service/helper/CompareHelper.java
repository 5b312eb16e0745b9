/*
 * Builds PdTreeNodeComparison trees for the client in two ways. compareConfigVersions fetches two
 * configuration versions, taking the left one's first predecessor when no right one is given. It
 * orders them oldest first and asks the product definition API for a full-depth tree comparison.
 * compareWithVariabilityResults fetches a whole stream tree and walks it recursively, testing each
 * item version's condition against configuration variables built from that tree. API failures
 * become MessageBoxExceptions, while a missing predecessor surfaces as NoPredecessorsException.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.RtcUtils;
import com.ibm.relm.ple.service.rtc.variability.Condition;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.relm.ple.service.rtc.variability.ConfigurationVariables;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PdTreeNodeComparison;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparisonResult;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class CompareHelper {

  private final ProductDefinitionApi productApi;
  
  public CompareHelper(ProductDefinitionApi productApi) {
    this.productApi = productApi;
  }
  
  /**
   * Returns a tree of the differences between two config versions. If the right part context is
   * null, the predecessor of the left config version is used as the right one.
   */
  public PdTreeNodeComparison compareConfigVersions(HttpClient client, 
      OptionalPartContext leftPartContext, OptionalPartContext rightPartContext, ResourceCache cache)
      throws NoPredecessorsException 
  {
    try {
      Uri leftConfigVersionUri = leftPartContext.getConfigurationVersionUri();
      ConfigurationVersionResource leftConfigVersion = productApi.getResource(client, 
          leftConfigVersionUri, ConfigurationVersionResource.class);

      // If no second config version was specified, get the predecessor.
      if (rightPartContext == null)
        rightPartContext = getPredecessorConfigVersionContext(client, leftConfigVersion);

      // Order the config versions from oldest (left) to newest (right) based on whether this config
      // version is immutable, or when it was modified.
      Uri rightConfigVersionUri = rightPartContext.getConfigurationVersionUri();
      ConfigurationVersionResource rightConfigVersion = productApi.getResource(client, 
          rightConfigVersionUri, ConfigurationVersionResource.class);
      // The sides are swapped when the right version is immutable but the left is not, or when the
      // left was modified later. Because && binds tighter than ||, a later-modified left version
      // is always swapped. For example, with both versions mutable and the left modified later,
      // the swap puts the later one on the right.
      if (rightConfigVersion.isImmutable() && !leftConfigVersion.isImmutable()
          || leftConfigVersion.getModified().after(rightConfigVersion.getModified()))
      {
        OptionalPartContext oldRight = rightPartContext;
        rightPartContext = leftPartContext;
        leftPartContext = oldRight;
      }
      // Integer.MAX_VALUE asks for the full depth of both trees.
      return productApi.getTreeComparison(client, leftPartContext, rightPartContext,
          Integer.MAX_VALUE, Uri.EMPTY_SET, cache);
    }
    catch(ProductDefinitionException e) {
      // Every fetch or compare failure here gets the same generic message, with the first error
      // definition as its explanation. Predecessor lookup failures are mapped earlier by
      // ExceptionMap instead.
      throw new MessageBoxException(MessageBoxException.Type.ERROR,
          Messages.getClientString("CompareHelper.ComparisonFailed"), //$NON-NLS-1$
          e).setExplanation(e.getFirstErrorDefinition().toString());
    }
  }
  
  private OptionalPartContext getPredecessorConfigVersionContext(HttpClient client, 
                                                                 ConfigurationVersionResource configVersion) 
      throws NoPredecessorsException 
  {
    try {
      // Only the first predecessor the iterator yields is used. With several predecessors, which
      // one that is depends on the collection's iteration order.
      Iterator<Uri> it = configVersion.getPredecessorUris().iterator();
      if (!it.hasNext()) {
        // Thrown as a checked exception, separate from the MessageBoxException mapping below.
        throw new NoPredecessorsException(configVersion);
      }
      
      Uri predecessorConfigVersion = it.next();

      return new OptionalPartContext(predecessorConfigVersion);
    }
    catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  public PdTreeNodeComparison compareWithVariabilityResults(JazzHttpClient sharedHttpClient,
                                                            PartContext streamPartContext,
                                                            ResourceCache cache) {
    try {
      // The whole tree is fetched with no practical depth limit, because the walk below visits
      // every descendant.
      PdTreeNode rootTreeNode = productApi.getTree(sharedHttpClient, streamPartContext, Integer.MAX_VALUE, Uri.EMPTY_SET, cache);
      ConditionFactory expressionFactory = ConditionFactory.forDefaultConditionPredicate();
      // Built once from the root node and reused for every condition test in the walk.
      ConfigurationVariables variabilityParams = ConfigurationVariables.forAllChildren(rootTreeNode);
      // The root starts as not removed, so the root itself always comes back as EQUALS.
      return compareNodeWithVariabilityResults(rootTreeNode, false, variabilityParams, expressionFactory);
    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  private static PdTreeNodeComparison compareNodeWithVariabilityResults(PdTreeNode node,
                                                                        boolean nodeOrParentNodeIsRemoved,
                                                                        ConfigurationVariables variabilityParams,
                                                                        ConditionFactory expressionFactory)
  {
    Set<? extends PdTreeNode> childNodes = node.getChildren();
    List<PdTreeNodeComparison> childComparisons = New.arrayList(childNodes.size());
    for (PdTreeNode childNode : childNodes) {
      AbstractVersionedResource member = childNode.getMember();
      // A child with no member is left out of the result, together with its whole subtree.
      if (member == null)
        continue;
      
      // Only item versions are tested against a condition; other members pass the inherited
      // removed flag on unchanged.
      if (!(member instanceof ItemVersionResource)) {
        childComparisons.add(compareNodeWithVariabilityResults(childNode, nodeOrParentNodeIsRemoved, variabilityParams, expressionFactory));
        continue;
      }
      
      ItemVersionResource itemVersion = (ItemVersionResource)member;
      Condition expression = expressionFactory.conditionFromItemVersion(itemVersion);
      boolean matchesExpression = variabilityParams.testCondition(expression);
      // A matching condition keeps the inherited flag, so a child below a removed ancestor stays
      // removed. Once set, the flag is never cleared deeper down.
      if (matchesExpression) {
        childComparisons.add(compareNodeWithVariabilityResults(childNode, nodeOrParentNodeIsRemoved, variabilityParams, expressionFactory));
      }
      else {
        // The condition doesn't match, so mark this child's subtree as removed.
        childComparisons.add(compareNodeWithVariabilityResults(childNode, true, variabilityParams, expressionFactory));
      }
    }
    boolean isRtcBaseline = RtcUtils.isRtcBaseline(node.getMember());
    // Only an RTC baseline below a failing condition is reported REMOVED, with no right-hand node.
    // For example, if item version A fails its condition and has a baseline child B, then A stays
    // EQUALS (unless A is itself a baseline) and B becomes REMOVED.
    if (isRtcBaseline && nodeOrParentNodeIsRemoved)
      return new PdTreeNodeComparison(node, null, ResourceComparisonResult.REMOVED, childComparisons);
    return new PdTreeNodeComparison(node, node, ResourceComparisonResult.EQUALS, childComparisons);
  }
}
