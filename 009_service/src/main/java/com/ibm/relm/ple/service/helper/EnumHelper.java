/*
 * Turns enumerations held by the product definition API into JSON objects for clients, and applies
 * client edits back to them. Local and external enumerations share one JSON shape of label, uri,
 * type and members, so a client can list both together. applyChanges loads the current local
 * enumerations into a map keyed by frontside URI. It updates or creates one enumeration per
 * proposed object, deletes the requested ones, then sends the external URI changes in a single
 * call. Each failure becomes a message, and all messages are thrown together at the end.
 * addInternalEnum merges by label instead of by URI, and adds only the members whose labels are
 * missing.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.EnumerationMember;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ExternalEnumeration;
import com.ibm.relm.productdefapi.ExternalEnumerationMember;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;

/**
 * Holds only the API reference, and every public method that touches stored data goes through it,
 * so an instance keeps no other state between calls.
 */
public class EnumHelper {
  /**
   * Keys of the JSON enumeration and member objects. applyChanges and updateEnum read the same
   * keys back, so renaming one changes both the output and the input it accepts.
   */
  private static final String ENUM_LABEL = "label";
  private static final String ENUM_URI = "uri";
  private static final String ENUM_TYPE = "type";
  private static final String ENUM_MEMBERS = "members";
  private static final String ENUM_SUBSTITUTION = "substitution";

  /**
   * Values of the type key. They tell enumerations owned by the product definition API apart from
   * external ones registered by URI.
   */
  private static final String TYPE_LOCAL = "local";
  private static final String TYPE_EXTERNAL = "external";

  private final ProductDefinitionApi api;

  public EnumHelper(ProductDefinitionApi productApi) {
    api = productApi;
  }

  /**
   * Returns a JSONArray of enumerations
   *
   * @return
   * @throws ProductDefinitionException
   */
  public JSONArray getEnumerations(HttpClient httpClient)
      throws ProductDefinitionException {

    final JSONArray jEnums = new JSONArray();

    // Local enumerations are added before external ones, so every local entry comes first in the
    // returned array.
    Set<EnumerationResource> enumResources = api.getEnumerations(httpClient, false);
    for (EnumerationResource e : enumResources) {
      jEnums.add(toJson(e));
    }

    // Only the map values are used. The keys are dropped because each external enumeration is
    // written with its own getUri value.
    Map<Uri,ExternalEnumeration> extEnumResources = api.getExternalEnumerations(httpClient, true);
    for (ExternalEnumeration e : extEnumResources.values()) {
      jEnums.add(toJson(e));
    }

    return jEnums;
  }

  /**
   * Builds the local shape. The frontside URI is written for the enumeration and for each member,
   * and applyChanges and updateEnum later match on that same value. Member order follows
   * getMembers.
   */
  private static JSONObject toJson(EnumerationResource e) throws ProductDefinitionException {
    final JSONObject jEnum = new JSONObject();
    jEnum.put(ENUM_LABEL, e.getLabel());
    jEnum.put(ENUM_URI, e.getFrontsideUri().toString());
    jEnum.put(ENUM_TYPE, TYPE_LOCAL);
    final JSONArray jMembers = new JSONArray();
    jEnum.put(ENUM_MEMBERS, jMembers);
    for (EnumerationMember member : e.getMembers()) {
      final JSONObject jMember = new JSONObject();
      jMembers.add(jMember);
      jMember.put(ENUM_LABEL, member.getLabel());
      jMember.put(ENUM_URI, member.getFrontsideUri().toString());
      jMember.put(ENUM_SUBSTITUTION, member.getSubstitution());
    }
    return jEnum;
  }

  /**
   * Builds the external shape. substitution is always the empty string whatever the member holds,
   * so clients see the same keys for both types.
   */
  private static JSONObject toJson(ExternalEnumeration extEnum) {
    final JSONObject jEnum = new JSONObject();
    jEnum.put(ENUM_LABEL, extEnum.getLabel());
    jEnum.put(ENUM_URI, extEnum.getUri().toString());
    jEnum.put(ENUM_TYPE, TYPE_EXTERNAL);
    final JSONArray jMembers = new JSONArray();
    jEnum.put(ENUM_MEMBERS, jMembers);
    for (ExternalEnumerationMember member : extEnum.getMembers()) {
      final JSONObject jMember = new JSONObject();
      jMembers.add(jMember);
      jMember.put(ENUM_LABEL, member.getLabel());
      jMember.put(ENUM_URI, member.getUri().toString());
      jMember.put(ENUM_SUBSTITUTION, "");
    }
    return jEnum;
  }

  /**
   * @param httpClient
   * @param uri
   * @return
   * @throws ProductDefinitionException
   */
  public JSONObject getExternalEnumeration(HttpClient httpClient, Uri uri)
      throws ProductDefinitionException {
    // Fetches one external enumeration by URI and returns the same shape getEnumerations gives for
    // it.
    final ExternalEnumeration e = api.getExternalEnumeration(httpClient, uri);
    return toJson(e);
  }

  /**
   * @param httpClient
   * @param uri - the frontsideUri for the enumeration
   * @return If a resource exists with the given uri, then a JSONObject for the
   *    enumeration. If a resource does not exist for the given Uri, then throw a
   *    MessageBoxException with "not found" text.
   * @throws ProductDefinitionException
   */
  public JSONObject getEnumeration(HttpClient httpClient, Uri uri)
      throws ProductDefinitionException {
    try {
      EnumerationResource enumeration =
          api.getResource(httpClient, uri, EnumerationResource.class);
      return toJson(enumeration);

    } catch (ProductDefinitionException e) {
      // Only the resource-does-not-exist error becomes a user-facing message box with explanation
      // and user action. Any other ProductDefinitionException is rethrown unchanged at 230.
      ErrorDefinition errorDefinition = e.getFirstErrorDefinition();
      if (errorDefinition == ErrorDefinition.PD_RESOURCE_DOES_NOT_EXIST) {
        throw new MessageBoxException(MessageBoxException.Type.ERROR,
            Messages.getClientString("EnumHelper.MissingEnum"))
          .setExplanation(Messages.getClientString("EnumHelper.MissingEnum$explanation"))
          .setUserAction(Messages.getClientString("EnumHelper.MissingEnum$useraction"));
      } else {
        throw e;
      }
    }
  }

  //enumerations are:
  //  label (String)
  //  uri (String)
  //  type (local|external)
  //  members (JSONArray)
  //    label (String)
  //    [uri] (String)
  //    substitution (String)
  /**
   * Returns a JSONArray of enumerations
   *
   * @return
   * @throws ProductDefinitionException
   */
  public JSONArray getDummyEnumerations()
      throws ProductDefinitionException {

    // Builds fixed sample data without calling the API. It makes five local enumerations whose
    // members have a label and substitution but no uri key, then one external enumeration
    // converted through the regular external toJson.
    final JSONArray enums = new JSONArray();

    JSONArray members = null;
    members = new JSONArray();
    members.add(createMember("apples",""));
    members.add(createMember("bananas",""));
    members.add(createMember("cantaloupes",""));
    members.add(createMember("oranges",""));
    members.add(createMember("strawberries",""));
    enums.add(createEnum("Fruits", "https://localhost:9444/relm/storage/com.ibm.relm.productdef/enum_2", "local", members));

    members = new JSONArray();
    members.add(createMember("High","1"));
    members.add(createMember("Medium","2"));
    members.add(createMember("Low","3"));
    enums.add(createEnum("Severity", "https://localhost:9444/relm/storage/com.ibm.relm.productdef/enum_3", "local", members));

    members = new JSONArray();
    members.add(createMember("Red","red"));
    members.add(createMember("White","white"));
    members.add(createMember("Blue","blue"));
    enums.add(createEnum("Colors", "https://localhost:9444/relm/storage/com.ibm.relm.productdef/enum_1", "local", members));

    members = new JSONArray();
    members.add(createMember("Ascending","ASC"));
    members.add(createMember("Descending","DESC"));
    enums.add(createEnum("Sort Order", "https://localhost:9444/relm/storage/com.ibm.relm.productdef/enum_4", "local", members));

    members = new JSONArray();
    members.add(createMember("Yesterday","P1D"));
    members.add(createMember("Last Week","P7D"));
    members.add(createMember("Last Month","P1M"));
    members.add(createMember("Last Year","P1Y"));
    enums.add(createEnum("Time Offset", "https://localhost:9444/relm/storage/com.ibm.relm.productdef/enum_5", "local", members));

    enums.add(toJson(createDummyExternalEnum()));

    return enums;
  }

  /**
   * Builds an in-memory external enumeration with four members. setMembers is called last because
   * each member is constructed with a reference to e.
   */
  private static ExternalEnumeration createDummyExternalEnum() {
    final Uri uri = new Uri("http://acme.com/ns/alm#priority");
    final ExternalEnumeration e = new ExternalEnumeration(uri, "Priority", "");
    final List<ExternalEnumerationMember> members = new ArrayList<ExternalEnumerationMember>(4);
    members.add(new ExternalEnumerationMember(e, new Uri("http://acme.com/ns/alm#P1"), "P1", ""));
    members.add(new ExternalEnumerationMember(e, new Uri("http://acme.com/ns/alm#P2"), "P2", ""));
    members.add(new ExternalEnumerationMember(e, new Uri("http://acme.com/ns/alm#P3"), "P3", ""));
    members.add(new ExternalEnumerationMember(e, new Uri("http://acme.com/ns/alm#P4"), "P4", ""));
    e.setMembers(members);
    return e;
  }

  private static JSONObject createEnum(String label, String uri, String type, JSONArray members) {
    final JSONObject e = new JSONObject();
    e.put(ENUM_LABEL, label);
    e.put(ENUM_URI, uri);
    e.put(ENUM_TYPE, type);
    e.put(ENUM_MEMBERS, members);
    return e;
  }

  /**
   * Member objects built here have no uri key, which is the optional [uri] in the shape described
   * above.
   */
  private static JSONObject createMember(String label, String substitution) {
    final JSONObject member = new JSONObject();
    member.put(ENUM_LABEL, label);
    member.put(ENUM_SUBSTITUTION, substitution);
    return member;
  }

  /**
   * Note that this is not a transaction.  If a change doesn't apply, then an additional message
   * with the failure is reported, but the change will be partially applied.
   *
   * @param httpClient
   * @param enumsToUpdate
   * @param enumUrisToDelete
   * @param externalEnumUrisToAdd
   * @param externalEnumUrisToDelete
   * @throws ProductDefinitionException
   */
  public void applyChanges(HttpClient httpClient, JSONArray enumsToUpdate, List<String> enumUrisToDelete, List<String> externalEnumUrisToAdd,
      List<String> externalEnumUrisToDelete) throws ProductDefinitionException {

    // Holds one message per failed change. Its size decides at the end whether anything is thrown
    // and at what severity.
    final List<String> messages = new ArrayList<String>();

    {
      //create a local copy of enums that can be deleted from so we know which enums don't have updates and aren't deleted
      final Map<Uri, EnumerationResource> localEnumMap = createEnumMap(api.getEnumerations(httpClient, false));

      // Each proposed object is matched by its uri key. Removing the match from the map means a
      // later delete of the same URI finds nothing and is reported as missing rather than deleted.
      final Iterator<JSONObject> iterator = enumsToUpdate.iterator();
      while (iterator.hasNext()) {
        final JSONObject proposedEnum = iterator.next();
        final Uri uri = new Uri((String)proposedEnum.get(ENUM_URI));
        EnumerationResource srcEnum = localEnumMap.remove(uri);
        boolean isNew = false;
        // No current enumeration has this URI, for example one made on the client, so a fresh
        // resource is filled in and saved as a new enumeration.
        if (srcEnum == null) {
          srcEnum = new EnumerationResource();
          isNew = true;
        }
        // A failure is recorded and the loop goes on, so updates that already succeeded stay
        // applied.
        try {
          updateEnum(httpClient, srcEnum, proposedEnum);
        } catch (ProductDefinitionException e) {
          //create a message that gets added and continue
          final String message = Messages.getClientString(isNew ? "EnumHelper.failedChange.create":"EnumHelper.failedChange.update", proposedEnum.get(ENUM_LABEL), e.getFirstError().getMainMessageForClient());
          messages.add(message);
        }
      }

      //now let's delete any enumerations that should be deleted
      for (String uriStr : enumUrisToDelete) {
        // Deletes are checked against the map after all updates. A URI that was updated above, or
        // that never existed, gives the missing message instead of a delete call.
        final Uri uri = new Uri(uriStr);
        final EnumerationResource srcEnum = localEnumMap.remove(uri);
        if (srcEnum == null) {
          final String message = Messages.getClientString("EnumHelper.failedChange.missing", uriStr);
          messages.add(message);
        } else {
          try {
            api.deleteEnumeration(httpClient, srcEnum);
          } catch (ProductDefinitionException e) {
            final String message = Messages.getClientString("EnumHelper.failedChange.delete", uriStr, e.getLocalizedMessage());
            messages.add(message);
          }
        }
      }
    }

    //now update selected external references
    if (externalEnumUrisToAdd.size() > 0 || externalEnumUrisToDelete.size() > 0) {
      // Both external lists go through one call, so they succeed or fail together and add at most
      // one message.
      try {
        api.updateExternalEnumerationUris(httpClient, Param.uris(externalEnumUrisToAdd), Param.uris(externalEnumUrisToDelete));
      } catch (ProductDefinitionException e) {
        final String message = Messages.getClientString("EnumHelper.failedChange.external", e.getLocalizedMessage());
        messages.add(message);
      }
    }

    final int failureCount = messages.size();
    if (failureCount > 0) {
      // Every local update or delete counts as one change, and all external URIs together count
      // as one change because they go through a single call. Example: one failed update plus one
      // failed delete with no external URIs gives 2 messages for 2 changes, which is an ERROR. One
      // successful update plus two external URIs whose call failed gives 1 message for 2 changes,
      // which is a WARNING.
      final int numOfChanges = enumsToUpdate.size() + enumUrisToDelete.size()
          + ((externalEnumUrisToAdd.size() > 0 || externalEnumUrisToDelete.size() > 0) ? 1 : 0);
      MessageBoxException e = null;
      // Equal counts mean every change failed. Fewer failures than changes mean a partial result,
      // reported as a warning.
      if (numOfChanges == failureCount) {
        e = new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("EnumHelper.AllChangesFailed"));
        e.setUserAction(Messages.getClientString("EnumHelper.AllChangesFailed$useraction"));
      } else {
        e = new MessageBoxException(MessageBoxException.Type.WARNING, Messages.getClientString("EnumHelper.SomeChangesFailed"));
        e.setUserAction(Messages.getClientString("EnumHelper.SomeChangesFailed$useraction"));
      }
      // Failure messages are joined with the <br> tag, which puts one failure per line when the
      // explanation is rendered as HTML.
      e.setExplanation(StringUtils.join(messages, "<br>"));
      // Even a warning is thrown, so callers see a partial success as an exception after the
      // successful changes have already been saved.
      throw e;
    }
  }

  /**
   * Keys by frontside URI, the same value toJson writes as uri. If two resources had the same URI,
   * the later one in iteration order would win.
   */
  private static Map<Uri,EnumerationResource> createEnumMap(Set<EnumerationResource> enums) {
    final Map<Uri, EnumerationResource> map = new HashMap<Uri, EnumerationResource>(enums.size());
    final Iterator<EnumerationResource> iterator = enums.iterator();
    while (iterator.hasNext()) {
      final EnumerationResource e = iterator.next();
      map.put(e.getFrontsideUri(), e);
    }
    return map;
  }

  /**
   * Rebuilds the member list in the proposed order. A proposed member whose uri matches an
   * existing member reuses that object, and any other becomes a new member. Existing members that
   * are not mentioned drop out because setMembers replaces the whole list.
   */
  private void updateEnum(HttpClient httpClient, EnumerationResource srcEnum, JSONObject proposedEnum) throws ProductDefinitionException {
    try {
      final JSONArray proposedMembers = (JSONArray)proposedEnum.get(ENUM_MEMBERS);
      final Map<Uri, EnumerationMember> srcMemberMap = createMemberMap(srcEnum.getMembers());

      final List<EnumerationMember> updatedMembers = new ArrayList<EnumerationMember>(proposedMembers.size());
      final Iterator<JSONObject> iterator = proposedMembers.iterator();
      while (iterator.hasNext()) {
        final JSONObject proposedMember = iterator.next();
        final String uriStr = (String)proposedMember.get(ENUM_URI);
        // A missing uri key, as on a member added by the client, becomes an empty Uri. It matches
        // no existing member unless one has an empty frontside URI.
        final Uri uri = new Uri(uriStr == null ? "": uriStr);
        final String label = (String)proposedMember.get(ENUM_LABEL);
        final String substitution = (String)proposedMember.get(ENUM_SUBSTITUTION);
        // remove is used rather than get, so if two proposed members share a uri, only the first
        // reuses the existing member and the second becomes new.
        EnumerationMember updatedMember = srcMemberMap.remove(uri);
        if (updatedMember == null) {
          updatedMember = new EnumerationMember();
        }
        updatedMember.setLabel(label);
        updatedMember.setSubstitution(substitution);
        updatedMembers.add(updatedMember);
      }

      srcEnum.setLabel((String) proposedEnum.get(ENUM_LABEL));
      srcEnum.setMembers(updatedMembers);

    } catch (ProductDefinitionException e) {
      // Logs the error before rethrowing it. applyChanges then turns it into a failure message for
      // this enumeration.
      e.log();
      throw e;
    }

    // Only reached if the in-memory edit succeeded. The same call saves both brand-new and
    // existing resources.
    api.updateCreateEnumeration(httpClient, srcEnum);
  }

  private static Map<Uri, EnumerationMember> createMemberMap(List<EnumerationMember> members) {
    final Map<Uri,EnumerationMember> map = new HashMap<Uri, EnumerationMember>(members.size());
    final Iterator<EnumerationMember> iterator = members.iterator();
    while (iterator.hasNext()) {
      final EnumerationMember m = iterator.next();
      map.put(m.getFrontsideUri(), m);
    }
    return map;
  }

  /**
   * Registers external enumeration URIs with nothing removed. Failures come back as a message box
   * rather than a checked exception.
   */
  public void addExternalEnum(HttpClient httpClient, Set<Uri> uris) {
    try {
      api.updateExternalEnumerationUris(httpClient, uris, Uri.EMPTY_SET);
    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  /**
   * Matching is by exact, case-sensitive label, and the first enumeration with an equal label is
   * merged into. It is saved only when a member was added. With no label match, the passed
   * enumeration itself is saved.
   */
  public void addInternalEnum(HttpClient httpClient, EnumerationResource enumeration) {
    try {
      //check if an enum exists by this name
      //if yes then add all of the missing members
      //otherwise create a new enum
      final Set<EnumerationResource> allEnums = api.getEnumerations(httpClient, true);
      EnumerationResource existingEnum = null;
      for (EnumerationResource er : allEnums) {
        final String erName = er.getLabel();
        if (erName.equals(enumeration.getLabel())) {
          existingEnum = er;
          break;
        }
      }
      if (existingEnum != null) {
        final boolean requiresUpdate = mergeIntoExistingEnum(existingEnum, enumeration);
        if (requiresUpdate) {
          api.updateCreateEnumeration(httpClient, existingEnum);
        }
      } else {
        api.updateCreateEnumeration(httpClient, enumeration);
      }
    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  //update existingEnum to add members from newEnum. Add at the end, ignore the order in the new one.  return true if we need to update
  private boolean mergeIntoExistingEnum(EnumerationResource existingEnum, EnumerationResource newEnum) throws ProductDefinitionException {
    // Member labels are compared exactly, and the incoming order is ignored. Example: existing
    // members High and Low, incoming Low and Medium, gives High, Low, Medium, with Medium taking
    // the incoming substitution.
    final List<EnumerationMember> incomingMembers = newEnum.getMembers();
    final List<EnumerationMember> existingMembers = existingEnum.getMembers();
    boolean changeMade = false;
    for (EnumerationMember member : incomingMembers) {
      EnumerationMember existingMatch = null;
      final String incomingLabel = member.getLabel();
      for (EnumerationMember existingMember : existingMembers) {
        final String existingLabel = existingMember.getLabel();
        if (incomingLabel.equals(existingLabel)) {
          existingMatch = existingMember;
          break;
        }
      }
      if (existingMatch == null) {
        final EnumerationMember newMember = new EnumerationMember(incomingLabel);
        newMember.setSubstitution(member.getSubstitution());
        // Inserting at the current size appends, so existing members keep their positions. Only
        // the label and substitution are copied, and the incoming member object is not reused.
        existingEnum.addMember(existingEnum.getMembers().size(), newMember);
        changeMade = true;
      }
    }
    return changeMade;
  }
}
