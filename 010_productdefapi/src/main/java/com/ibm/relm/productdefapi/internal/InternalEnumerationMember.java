package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The internal representation of an enumeration member, which is the content of
 * the <tt>owl:oneOf</tt> list.
 */
public class InternalEnumerationMember
{
    /**
     * While owner is null the member is detached and label, comment and substitution live only in
     * these fields. Once owned, the getters read from the owner's model on memberUri, and the
     * fields are ignored until clearOwner copies values back.
     */
    private EnumerationResource owner;
    private Uri memberUri;
    private String label;
    private String comment;
    private String substitution;

    public String getLabel() throws ProductDefinitionException
    {
        try
        {
            if (owner == null)
            {
                return label;
            }
            else
            {
                return owner.getObjectLiteralString(memberUri, RdfConstants.RDFS_LABEL, false);
            }
        }
        catch (ProductDefinitionException exception)
        {
            exception.log();
            throw exception;
        }
    }

    public void setLabel(String label) throws ProductDefinitionException
    {
        if (label == null)
        {
            throw new NullPointerException("null label");
        }

        if (label.trim().isEmpty())
        {
            throw new IllegalArgumentException("label is empty");
        }

        // The field is updated even when owned, but getLabel ignores it until the member is
        // detached again.
        this.label = label;
        if (owner == null)
        {
            return;
        }

        // Skipped when the label is unchanged, because the member's own current label is among the
        // owner's member labels and would be reported as a duplicate.
        if (!label.equals(getLabel()))
        {
            owner.checkMemberLabelIsUnique(label);
        }

        // Remove-then-add leaves exactly one rdfs:label statement for the member.
        owner.removeStatements(memberUri, RdfConstants.RDFS_LABEL);
        owner.addStatementForObjectLiteral(memberUri, RdfConstants.RDFS_LABEL, label);
    }

    public String getComment() throws ProductDefinitionException
    {
        if (owner == null)
        {
            return comment;
        }
        else
        {
            return owner.getObjectLiteralString(memberUri, RdfConstants.RDFS_COMMENT, false);
        }
    }

    public void setComment(String comment)
    {
        this.comment = comment;
        if (owner == null)
        {
            return;
        }

        // A null comment only removes the statement, so getComment then reads no comment from the
        // model.
        owner.removeStatements(memberUri, RdfConstants.RDFS_COMMENT);
        if (comment != null)
        {
            owner.addStatementForObjectLiteral(memberUri, RdfConstants.RDFS_COMMENT, comment);
        }
    }

    public String getSubstitution() throws ProductDefinitionException
    {
        try
        {
            if (owner == null)
            {
                return substitution;
            }
            else
            {
                return owner.getObjectLiteralString(memberUri, RdfConstants.RDF_VALUE, false);
            }
        }
        catch (ProductDefinitionException exception)
        {
            exception.log();
            throw exception;
        }
    }

    public void setSubstitution(String substitution)
    {
        this.substitution = substitution;
        if (owner == null)
        {
            return;
        }

        // Substitution shares the rdf:value predicate with setRdfValue. Either call replaces
        // whatever the other wrote: a plain string literal here, a number there.
        owner.removeStatements(memberUri, RdfConstants.RDF_VALUE);
        if (substitution != null)
        {
            owner.addStatementForObjectLiteral(memberUri, RdfConstants.RDF_VALUE, substitution);
        }
    }

    /**
     * Gets the frontside URI of this enumeration member. The returned URL is
     * owned by the caller and can be any type of URL (absolute, relative).
     * 
     * @return an enumeration member frontside URL, if this enumeration member
     *         is associated with an enumeration (and the enumeration has been
     *         created); or null, if this enumeration member is not
     *         associated with an enumeration
     * 
     * @throws IllegalStateException
     *             if this enumeration member is associated with an enumeration
     *             that has not yet been created
     */
    public Uri getFrontsideUri()
    {
        if (owner == null)
        {
            return null;
        }
        else if (owner.resourceExists())
        {
            // The member's relative URI is appended to the enumeration's frontside URI, e.g. the
            // enumeration URI followed by "#member_3".
            return owner.getFrontsideUri().append(memberUri.asUriString());
        }
        else
        {
            throw new IllegalStateException(
                    "There is no member frontside URI until the owning enumeration has been created");
        }
    }

    /**
     * Gets the relative URI of this enumeration member, even if the member is
     * not associated with an enumeration (in which case the relative URI will
     * not be assigned). The returned URI is owned by the caller.
     * 
     * @return an enumeration member relative URI, if this is member is
     *         associated with an enumeration, or null, if this member is not
     *         associated with an enumeration
     */
    public Uri getRelativeUri()
    {
        return memberUri;
    }

    /**
     * Gets the enumeration that owns this enumeration member.
     * 
     * @return the enumeration that owns this enumeration member, or null, if
     *         this enumeration member is not associated with an enumeration
     */
    public EnumerationResource getEnumeration()
    {
        return owner;
    }

    /**
     * {@link EnumerationResource} uses this method to associate this enumeration
     * member with an enumeration. The caller passes in the enumeration that
     * will own this enumeration member and the relative URI that this
     * enumeration member will have initially. This member's label, comment and
     * substitution are added to the owning enumeration.
     * 
     * @param owner
     *            the enumeration that owns this enumeration member. A null
     *            owner is not permitted.
     * 
     * @param relativeUri
     *            the initial relative URI of this enumeration member. A null
     *            relative URI is not permitted.
     * 
     * @throws ProductDefinitionException
     *             a fatal model error
     * 
     * @throws NullPointerException
     *             if owner is null
     * 
     * @throws NullPointerException
     *             if relativeUri is null
     * 
     * @throws IllegalStateException
     *             if <tt>setOwner</tt> has already been called
     * 
     * @throws IllegalStateException
     *             if this object has already been added to a list of enumeration
     *             members
     */
    void setOwner(EnumerationResource owner, Uri relativeUri) throws ProductDefinitionException
    {
        if (owner == null)
        {
            throw new NullPointerException("null owner");
        }

        if (relativeUri == null)
        {
            throw new NullPointerException("null subject");
        }

        if (this.owner != null)
        {
            throw new IllegalStateException("owner has already been set and cannot be changed");
        }

        if (memberUri != null)
        {
            throw new IllegalStateException("member URI has already been set and cannot be changed");
        }

        // Owner and URI are assigned before the values are replayed, so the setters below write to
        // the owner's model instead of only the fields. Only non-null values are replayed, so a
        // fresh member with nothing set writes nothing.
        this.owner = owner;
        this.memberUri = relativeUri;

        if (label != null)
        {
            // This runs the owner's label uniqueness check again.
            setLabel(label);
        }
        if (comment != null)
        {
            setComment(comment);
        }
        if (substitution != null)
        {
            setSubstitution(substitution);
        }
    }

    void clearOwner() throws ProductDefinitionException
    {
        // Must run while owner is still set, since the getters read from the model only then. The
        // substitution field is not refreshed here and keeps whatever was last set on this object.
        this.label = getLabel(); // save name in 'this' before the enumeration disappears
        this.comment = getComment(); // save comment in 'this' before the enumeration disappears
        this.owner = null;
        this.memberUri = null;
    }

    /**
     * Sets this member's rdf:value.
     * 
     * @param rdfValue
     *            the rdf:value. A null value is the same as absence of rdf:value
     */
    void setRdfValue(BigInteger rdfValue)
    {
        // Requires an owner; on a detached member owner is null and this throws
        // NullPointerException.
        owner.removeStatements(memberUri, RdfConstants.RDF_VALUE);
        if (rdfValue != null)
        {
            final RDFNode memberNumberNode = ModelUtils.getRDFNodeForObject(rdfValue);
            owner.getModel().add(memberUri.asResource(), RdfConstants.RDF_VALUE.asProperty(),
                    memberNumberNode);
        }
    }

    /**
     * Gets this member's rdf:value.
     * 
     * @return the rdf:value
     * 
     * @throws ProductDefinitionException
     *             for errors in the RDF model
     */
    BigInteger getRdfValue() throws ProductDefinitionException
    {
        // Absent rdf:value gives null. A value that is not an integer is logged and rethrown as an
        // internal error.
        final Literal literal = 
                owner.getObjectLiteral(memberUri.asResource(), RdfConstants.RDF_VALUE.asProperty(), false);
        if (literal == null)
        {
            return null;
        }

        try
        {
            return ModelUtils.getBigIntegerFromLiteral(literal);
        }
        catch (ModelUtils.IncorrectDataTypeException exception)
        {
            final ProductDefinitionException pde =
                    new ProductDefinitionInternalException(Arrays.asList(new PdError[] { new PdError(
                            ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception.getError(
                            owner.getFrontsideUriForErrorReporting(), memberUri.asResource(),
                            RdfConstants.RDF_VALUE.asProperty()), }));
            pde.log();
            throw pde;
        }
    }

    /**
     * An enumeration member equals another enumeration member if the other is not
     * null and they have the same URI or (if their URI's are null) the same
     * label. If only one of the enumeration members is associated with an
     * enumeration then they are unequal.
     * <p>
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object otherObject)
    {
        if (otherObject instanceof InternalEnumerationMember)
        {
            InternalEnumerationMember otherMember = (InternalEnumerationMember) otherObject;
            if (owner == null)
            {
                if (otherMember.owner != null)
                {
                    // one of the members is associated with an enumeration
                    return false;
                }

                if (label == null)
                {
                    return (otherMember.label == null);
                }
                return label.equals(otherMember.label);
            }
            // Owned members compare by relative URI only. An owned member never equals a detached
            // one, because the detached member's URI is null.
            return memberUri.equals(otherMember.memberUri);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        if (owner == null)
        {
            // A detached member hashes by label, matching the label comparison in equals.
            return (label == null) ? 0 : label.hashCode();
        }
        return memberUri.hashCode();
    }

    @Override
    public String toString()
    {
        String label = null; // label should not be null
        try
        {
            label = getLabel();
        }
        catch (ProductDefinitionException exception)
        {
            // ignore the error, label is null instead of the actual value
        }
        // getFrontsideUri is null for a detached member. It throws IllegalStateException if the
        // owning enumeration does not yet exist, and that exception is not caught here.
        return new StringBuilder("EnumerationMember(").append(getFrontsideUri()).append(",")
                .append(label).append(")").toString();
    }
}
