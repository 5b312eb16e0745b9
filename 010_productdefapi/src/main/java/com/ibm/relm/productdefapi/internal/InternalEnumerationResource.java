package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.EnumerationMember;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The internal representation of enumeration resource,
 */
public class InternalEnumerationResource extends AbstractPdRdfIdResource implements IPublicModel, Auditable
{
    // the base filename of an enumeration resource
    public final static String RESOURCE_NAME_PREFIX = "enumeration_";

    // the fragment part of the member relative URI to which a number is appended to create the member relative URI
    static final String MEMBER_FRAGMENT_PREFIX = "#member_";

    // the predicate that indicates whether the enumeration is system-defined
    private static final Uri SYSTEM_DEFINED_PREDICATE = new Qname("pd_ext", "systemDefined");

    /**
     * Constructs an internal representation of an empty enumeration.
     */
    protected InternalEnumerationResource()
    {
        // Every new enumeration starts from an empty model holding only its type and a next-member
        // counter.
        super(RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION, // the resource has this URI as the
                                                        // rdf:type
                RdfConstants.PD_EXT_ENUMERATION, // the default namespace for the Turtle prefix
                RdfConstants.PD_EXT_ENUMERATION, // the starter namespace for the Turtle prefix mapping
                RESOURCE_NAME_PREFIX, // the base of the JFS resource name
                ModelFactory.createDefaultModel()); // start with an empty model

        addNameSpacesAutomatically(Collections.<Uri>singleton(RdfConstants.OWL_ONE_OF));
        addStatementForObjectUri(Uri.EMPTY, RdfConstants.RDF_TYPE,
                RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION);

        // The counter starts at 0, so the first member added gets "#member_0", the value
        // getFirstMemberRelativeUri returns.
        addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_NEXT_MEMBER_NUMBER, BigInteger.ZERO);
    }

    /**
     * Constructs an {@link InternalEnumerationResource} from the label. This should only be called after
     * all validation has been performed.
     * 
     * @param label the label of the enumeration. This cannot be null or empty, but the caller
     * is not required to verify the validity of any other label values.
     */
    InternalEnumerationResource(String label)
    {
        this();
        setLabel(label);
    }

    /**
     * Gets the enumeration name, from the rdfs:label literal.
     * 
     * @return the name (that is, the rdfs:label). If not null, the name is not
     *         the empty string
     * 
     * @throws ProductDefinitionException
     *             if the model version is unsupported
     * 
     * @throws ProductDefinitionException
     *             if model contains (or is missing) an rdfs:label.
     */
    public String getLabel() throws ProductDefinitionException
    {
        return getObjectLiteralString(RdfConstants.RDFS_LABEL, false);
    }

    /**
     * Sets this enumeration's label to the caller-assigned value, replacing all
     * existing label statements.
     * 
     * @param label the specified label value.
     * 
     * @throws NullPointerException if label is null
     * 
     * @throws IllegalArgumentException if label is empty or only whitespace
     */
    public void setLabel(String label)
    {
        if (label == null)
        {
            throw new NullPointerException("null label");
        }

        if (label.trim().isEmpty())
        {
            throw new IllegalArgumentException("empty label");
        }

        // Replaces rather than adds, so at most one rdfs:label remains.
        removeStatements(RdfConstants.RDFS_LABEL);
        addStatementForObjectLiteral(RdfConstants.RDFS_LABEL, label);
    }

    /**
     * Gets the enumeration comment, from the rdfs:comment literal.
     * 
     * @return the comment (that is, the rdfs:comment), or null if the enumeration does not
     * have a comment.
     * 
     * @throws ProductDefinitionException
     *             if the model version is unsupported
     * 
     * @throws ProductDefinitionException
     *             if model has a missing or malformed rdfs:comment.
     */
    public String getComment() throws ProductDefinitionException
    {
        return getObjectLiteralString(RdfConstants.RDFS_COMMENT, false);
    }

    /**
     * Sets this enumeration's comment to the caller-assigned value. A null value causes
     * all comment statements to be removed.
     * 
     * @param comment the specified comment value.
     */
    public void setComment(String comment)
    {
        removeStatements(RdfConstants.RDFS_COMMENT);
        if (comment != null)
        {
            addStatementForObjectLiteral(RdfConstants.RDFS_COMMENT, comment);
        }
    }

    /**
     * Whether the enumeration is system-defined. An enumeration without a
     * <tt>pd_ext:systemDefined</tt> statement is not system-defined.
     * 
     * @throws ProductDefinitionException
     *             for errors in the RDF model
     */
    public boolean isSystemDefined() throws ProductDefinitionException
    {
        final Literal systemDefined = getObjectLiteral(SYSTEM_DEFINED_PREDICATE, false);

        // No statement means false, so an enumeration is system-defined only after
        // setSystemDefined.
        return (systemDefined == null)? false : systemDefined.getBoolean();
    }

    /**
     * Marks an enumeration as system-defined.
     */
    void setSystemDefined()
    {
        // Removing first keeps a single systemDefined statement if called twice.
        removeStatements(SYSTEM_DEFINED_PREDICATE);
        addStatementForObjectTypedLiteral(SYSTEM_DEFINED_PREDICATE, true);
    }

    /**
     * Constructs the JFS base name (the basename fragment of the URI, padded to the URI) of an enumeration
     * resource from its name.
     * 
     * @param enumerationName the name. Neither null nor the empty string
     * 
     * @return the URI fragment
     * 
     * @throws ProductDefinitionInternalException the enumeration name cannot be URL-encoded
     */
    static String resourceName(String enumerationName) throws ProductDefinitionException
    {
        try
        {
            // The name is URL-encoded as UTF-8, e.g. "Red Colors" gives "enumeration_Red+Colors".
            // UTF-8 is always supported by Java, so the catch is not reached in practice.
            return new StringBuilder(RESOURCE_NAME_PREFIX).append(
                    URLEncoder.encode(enumerationName, "UTF-8")).toString();
        }
        catch (UnsupportedEncodingException exception)
        {
            throw new ProductDefinitionInternalException(exception);
        }
    }

    /**
     * Returns the member number that will be used to create the next-added member URI and increments
     * the next member number.
     * 
     * @return the member number that will be used to create the next-added member URI
     * 
     * @throws ProductDefinitionException {@link PdError.Errors#RESOURCE_RDF_CONTENT_IS_NOT_VALID} if there
     *             is no <tt>pd:enumeration</tt> statement or multiple such statements, or if the value
     *             of the enumeration's <tt>pd_ext:NextMemberNumber</tt> statement is not unique and a
     *             non-negative integer.
     */
    private BigInteger allocateNextMemberNumber() throws ProductDefinitionException
    {
        try
        {
            final Literal literal = getObjectLiteral(RdfConstants.PD_EXT_NEXT_MEMBER_NUMBER, true);
            // Read, remove, then re-add incremented. With a stored 4 this returns 4 (member
            // "#member_4") and stores 5. In this class the counter only grows, so removed members'
            // numbers are never handed out again.
            final BigInteger allocatedMemberNumber = ModelUtils.getBigIntegerFromLiteral(literal);
            removeStatements(RdfConstants.PD_EXT_NEXT_MEMBER_NUMBER);
            final BigInteger nextMemberNumber = allocatedMemberNumber.add(BigInteger.ONE);
            addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_NEXT_MEMBER_NUMBER, nextMemberNumber);
            return allocatedMemberNumber;
        }
        catch (ModelUtils.IncorrectDataTypeException exception)
        {
            throw new ProductDefinitionInternalException(Arrays.asList(new PdError[]{new PdError(
                    ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(
                    getFrontsideUriForErrorReporting(), Uri.EMPTY.asResource(),
                    RdfConstants.PD_EXT_NEXT_MEMBER_NUMBER.asProperty()),}));
        }
    }

    /**
     * Returns the member relative URIs of this enumeration, as specified by the <tt>owl:oneOf</tt> list.
     * 
     * @return the relative URIs. These are in the order specified by the <tt>owl:oneOf</tt> list.
     * The returned URIs are owned by the caller. This list can be modified without affecting the
     * enumeration. The list can be empty, but not null.
     * 
     * @throws ProductDefinitionException {@link PdError.Errors#RESOURCE_RDF_CONTENT_IS_NOT_VALID}
     * if the RDF model is invalid (with the error attribute being the enumeration frontside URI).
     */
    public List<Uri> getMemberUris() throws ProductDefinitionException
    {
        try
        {
            // Member URIs come only from the owl:oneOf list on the enumeration subject, so a
            // member not in that list is not a member.
            return ModelUtils.getUrisFromList(getModel(), Uri.EMPTY, RdfConstants.OWL_ONE_OF);
        }
        catch (ModelUtils.BadStatementException exception)
        {
            throw new ProductDefinitionInternalException(Arrays.asList(new PdError[]{new PdError(
                    ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                    exception.getError(getFrontsideUriForErrorReporting()),}));
        }
    }

    /**
     * Gets the members of this enumeration.
     * 
     * <p>
     * To change enumeration member attributes <tt>setMembers</tt> must be called,
     * with the returned list unmodified.
     * 
     * @return The enumeration members, in the order specified by the <tt>owl:oneOf</tt>
     * list. The list can be empty, but not null. The caller cannot modify the list.
     * 
     * @throws ProductDefinitionException See {@link #getMemberUris()}
     */
    public List<EnumerationMember> getMembers() throws ProductDefinitionException
    {
        // Each call builds new member objects attached by URI. They write nothing to the model
        // because they carry no local values. Matching them to members returned earlier relies on
        // equals comparing URIs.
        final List<EnumerationMember> members = new ArrayList<EnumerationMember>();
        for (Uri memberUri : getMemberUris())
        {
            final EnumerationMember member = new EnumerationMember();
            setMemberOwner(member, memberUri);
            members.add(member);
        }
        return Collections.unmodifiableList(members);
    }

    /**
     * Sets the owner of an enumeration member.
     * 
     * @param member the specified member. Not null.
     * 
     * @param memberUri the member relative URI. Not null
     * 
     * @throws ProductDefinitionException for a fatal model error
     */
    private void setMemberOwner(InternalEnumerationMember member, Uri memberUri)
            throws ProductDefinitionException
    {
        member.setOwner((EnumerationResource) this, memberUri);
    }

    /**
     * Gets the labels of all the members of this enumeration.
     * 
     * @return a set of the labels. This set is empty if there are no members.
     * 
     * @throws ProductDefinitionException for an invalid model
     */
    private Set<String> getLabelsForAllMembers() throws ProductDefinitionException
    {
        final Set<String> labels = new HashSet<String>();
        for (EnumerationMember member : getMembers())
        {
            // A member with no label in the model adds null to the set.
            labels.add(member.getLabel());
        }
        return labels;
    }

    /**
     * Inserts a member into the enumeration. No verification of the member's other
     * attributes is performed.
     * <p>
     * The new member's URI is set with the next available number. 
     * 
     * @param insertionIndex the position in the list at which the member is being inserted.
     * Cannot be negative.
     * @param member The member being added. Not null, and not already owned by an
     *            enumeration.
     * 
     * @throws ProductDefinitionException
     *             if model error; if the member label is not unique
     * 
     * @throws NullPointerException
     *             if member is null
     * 
     * @throws IllegalArgumentException
     *             if member has no label
     * 
     * @throws IllegalArgumentException if insertionIndex is negative
     * 
     * @throws IllegalArgumentException
     *             if member is already a member of an enumeration
     */
    public void addMember(int insertionIndex, EnumerationMember member) throws ProductDefinitionException
    {
        if (insertionIndex < 0)
        {
            throw new IllegalArgumentException("negative insertionIndex");
        }

        if (member == null)
        {
            throw new NullPointerException("null member");
        }

        if (member.getEnumeration() != null)
        {
            throw new IllegalArgumentException(
                    "The member is already a member of an enumeration");
        }

        final String label = member.getLabel();
        if ((label == null) || label.trim().isEmpty())
        {
            throw new IllegalArgumentException("The member does not have a label");
        }

        // The label is checked before a member number is allocated, so a duplicate label does not
        // use up a number.
        checkMemberLabelIsUnique(label);

        final Uri newMemberUri =
            new Uri(MEMBER_FRAGMENT_PREFIX + allocateNextMemberNumber().toString());

        try
        {
            // The URI is put into the list before the member is attached. Attaching then writes
            // the member's label, comment and substitution under that URI.
            ModelUtils.addListOfUris(getModel(), Uri.EMPTY, RdfConstants.OWL_ONE_OF, insertionIndex, 
                    Collections.singleton(newMemberUri));

        }
        catch (ModelUtils.BadStatementException exception)
        {
            throw new ProductDefinitionUserException(Arrays.asList(new PdError[]{new PdError(
                    ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                    exception.getError(getFrontsideUriForErrorReporting()),}));
        }

        setMemberOwner(member, newMemberUri);
    }

    /**
     * Checks whether the member label is not unique, and if so issues an error and throws
     * an exception.
     * 
     * @param label the label. Cannot be null.
     * 
     * @throws ProductDefinitionException if there is an enumeration member with the same label.
     */
    public void checkMemberLabelIsUnique(String label) throws ProductDefinitionException
    {

        // Compares against every current member. A caller renaming an existing member must skip
        // this when the label is unchanged, as InternalEnumerationMember.setLabel does.
        if (getLabelsForAllMembers().contains(label))
        {
            final ProductDefinitionException exception =
                    new ProductDefinitionUserException(Arrays.asList(new PdError[]{new PdError(
                            ErrorDefinition.ENUMERATION_MEMBER_LABEL_IS_NOT_UNIQUE_FOR_USER,
                            Arrays.asList(new String[]{getLabel(), label})),
                            new PdError(
                                    ErrorDefinition.ENUMERATION_MEMBER_LABEL_IS_NOT_UNIQUE_FOR_LOG,
                                    Arrays.asList(new String[]{
                                            getFrontsideUriForErrorReporting(), label})),}));
            exception.log();
            throw exception;
        }
    }

    /**
     * Removes all of the statements that belong to the member.
     * 
     * @param member The member that is to be removed. Not null
     * 
     * @throws ProductDefinitionException
     *             if model error
     * 
     * @throws IllegalArgumentException if member does not belong to an
     *             enumeration
     * 
     * @throws NullPointerException
     *             if member is null
     */
    public void removeMember(EnumerationMember member) throws ProductDefinitionException
    {
        if (member == null)
        {
            throw new NullPointerException("null member");
        }

        if (member.getEnumeration() == null)
        {
            throw new IllegalArgumentException("member is not a member of the enumeration");
        }

        try
        {
            final Uri memberRelativeUri = member.getRelativeUri();
            // Order matters: clearOwner copies the label and comment out of the model, so it must
            // run before the member's statements are removed.
            ModelUtils.removeUriFromList(getModel(), Uri.EMPTY, RdfConstants.OWL_ONE_OF, memberRelativeUri);

            ((InternalEnumerationMember) member).clearOwner();
            removeStatements(memberRelativeUri, (Uri) null);
        }
        catch (ModelUtils.BadStatementException exception)
        {
            throw new ProductDefinitionUserException(Arrays.asList(new PdError[]{new PdError(
                    ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                    exception.getError(getFrontsideUriForErrorReporting()),}));
        }
    }

    /**
     * Sets the members of this enumeration.
     * <p>
     * If the sets of members of the enumeration before and after the <tt>setMembers</tt> call have
     * members in common, then those members keep their original URIs (with the exception of the sort
     * order if members have been added or deleted). Otherwise, members are assigned new unique URIs.
     * 
     * @param members the members, in the desired sort order. Cannot be null. Members can be new or
     * already belong to this enumeration, but cannot belong to another enumeration. All members must
     * have a label. 
     * 
     * @throws ProductDefinitionException for errors in the RDF model, or if two members have the
     * same label
     * 
     * @throws NullPointerException if members is null
     * 
     * @throws NullPointerException if a member is null
     * 
     * @throws IllegalArgumentException if a member has no label
     * 
     * @throws IllegalArgumentException
     *             if a member is associated with a different enumeration
     * 
     */
    public void setMembers(List<EnumerationMember> members) throws ProductDefinitionException
    {
        // All validation runs before the model is changed, so a null owner mismatch, missing label
        // or duplicate label leaves the enumeration untouched.
        if (members == null)
        {
            throw new NullPointerException("null members");
        }

        final Set<String> labels = new HashSet<String>();
        for (EnumerationMember member : members)
        {

            final EnumerationResource owner = member.getEnumeration();

            // Members already owned by this enumeration are allowed and keep their URIs.
            if (owner != null && !owner.equals(this))
            {
                // if the member has an owner, the owner is this enumeration
                throw new IllegalArgumentException("A member is owned by a different enumeration");
            }

            final String label = member.getLabel();
            if (label == null || label.trim().isEmpty())
            {
                throw new IllegalArgumentException("member does not have a label");
            }
            // Only duplicates within the argument list are checked, because the list replaces the
            // current members rather than adding to them.
            if (labels.contains(label))
            {
                throw new ProductDefinitionUserException(Arrays.asList(new PdError[]{new PdError(
                        ErrorDefinition.ENUMERATION_MEMBER_LABEL_IS_NOT_UNIQUE_FOR_USER,
                        Arrays.asList(new String[]{getLabel(), label})),
                        new PdError(
                                ErrorDefinition.ENUMERATION_MEMBER_LABEL_IS_NOT_UNIQUE_FOR_LOG,
                                Arrays.asList(new String[]{
                                        getFrontsideUriForErrorReporting(), label})),}));
            }
            labels.add(label);
        }

        // These are fresh objects. The removeAll calls rely on equals: owned members match by URI,
        // detached ones by label. A detached member never matches a current owned one even with
        // the same label, so it is added and the owned one removed.
        final List<EnumerationMember> currentMembers = getMembers();

        final List<EnumerationMember> membersToAdd = new ArrayList<EnumerationMember>(members);
        membersToAdd.removeAll(currentMembers);

        final List<EnumerationMember> membersToRemove = new ArrayList<EnumerationMember>(currentMembers);
        membersToRemove.removeAll(members);

        for (EnumerationMember member : membersToRemove)
        {
            final Uri memberRelativeUri = member.getRelativeUri();
            ((InternalEnumerationMember) member).clearOwner();
            // Deletes every statement whose subject is the member. The old owl:oneOf list still
            // names the URI until the list is rebuilt below.
            getModel().removeAll(memberRelativeUri.asResource(), null, null);
        }

        for (EnumerationMember member : membersToAdd)
        {
            // Only detached members receive a new number; owned members keep their existing URI.
            if (member.getEnumeration() == null)
            {
                final Uri newMemberUri =
                    new Uri(MEMBER_FRAGMENT_PREFIX + allocateNextMemberNumber().toString());
                setMemberOwner(member, newMemberUri);
            }
        }

        // URIs are collected in the caller's order, which becomes the owl:oneOf order.
        final List<Uri> memberUris = new ArrayList<Uri>();
        for (EnumerationMember member : members)
        {
            memberUris.add(member.getRelativeUri());
        }

        try
        {
            // The whole list is rebuilt rather than edited, so stale entries from removed members
            // disappear and the order matches the argument.
            ModelUtils.removeList(getModel(), Uri.EMPTY, RdfConstants.OWL_ONE_OF);
            ModelUtils.addListOfUris(getModel(), Uri.EMPTY, RdfConstants.OWL_ONE_OF, 0, memberUris);
        }
        catch (ModelUtils.BadStatementException exception)
        {
            throw new ProductDefinitionUserException(Arrays.asList(new PdError[]{new PdError(
                    ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                    exception.getError(getFrontsideUriForErrorReporting()),}));
        }
    }

    /**
     * Gets the frontside URI of the enumeration resource that stores an enumeration with the specified name.
     * The enumeration does not have to exist.
     * 
     * @param enumerationName the specified name. Not null
     * 
     * @return the frontside URI
     * 
     * @throws ProductDefinitionInternalException Cannot URL-encode the enumeration name
     */
    static Uri getEnumerationFrontsideUri(String enumerationName) throws ProductDefinitionException
    {
        final IResourceService<?> pdStorageService =
                ProductDefinitionUtils.getJfsServices().getPdStorageService();
        return pdStorageService.getFrontsideResourceUri(resourceName(enumerationName));

    }

    /**
     * Gets the relative URI of the first member in an empty enumeration. 
     * 
     * @return the first member's relative URI 
     */
    static Uri getFirstMemberRelativeUri()
    {
        // "#member_0", consistent with the counter starting at 0 in the constructor.
        return new Uri(MEMBER_FRAGMENT_PREFIX + BigInteger.ZERO.toString());
    }

    // redact the pd_ext:systemDefined and pd_ext:NextMemberNumber statements
    @Override
    public Model getPublicModel() throws ProductDefinitionException
    {
        final Model publicModel = getCopyOfModel();
        final Resource subject = Uri.EMPTY.asResource();
        // Only the two internal statements on the enumeration subject itself are removed; member
        // statements are kept.
        ModelUtils.removeStatements(publicModel, subject, SYSTEM_DEFINED_PREDICATE.asProperty());
        ModelUtils.removeStatements(publicModel, subject, RdfConstants.PD_EXT_NEXT_MEMBER_NUMBER.asProperty());
        return publicModel;
    }

    @Override
    public TrsChangeBuilder getTrsChangeBuilder()
    {
        return new BasicTrsChangeBuilder("Enumeration");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuditEnabled()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isModelComparisonEnabled()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChangeResourceRequired()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToAuditForCreate(TrsChangeResource trsChange)
    {
        // NO-OP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToAuditForModify(TrsChangeResource trsChange)
    {
        // NO-OP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToAuditForDelete(TrsChangeResource trsChange)
    {
        // NO-OP
    }
}
