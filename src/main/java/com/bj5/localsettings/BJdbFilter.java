/*
 * Holds one filter rule as plain values: scope, type, comparison code, enabled flag, value text,
 * comments, path, and a relative path with its type code. The constructors chain down to the
 * no-argument one, so the field initializers apply first and then the type, comparison and value
 * are set. toString names the type and comparison through BJFilterFuncs. equals and hashCode cover
 * the same nine fields, so equal filters hash alike.
 */
package com.bj5.localsettings;

import com.bj5.util.BJFilterFuncs;

import java.io.Serializable;
import java.util.Objects;

public class BJdbFilter implements Cloneable, Serializable {

	private static final long serialVersionUID = 3L;

	/**
	 * These are scope codes. No method here assigns fldFLT_Scope, so constructed filters keep 0,
	 * SCP_ITEM, and scope is read only privately, by equals and hashCode.
	 */
	public static final int SCP_ITEM          = 0;
    public static final int SCP_SET           = 1;
    public static final int SCP_GLOBAL        = 2;

    private int                 fldFLT_Scope;
    private int                 fldFLT_Type;
    private boolean             fldFLT_Enabled = true;
    private int                 fldFLT_CompareOp;
    private String              fldFLT_Value = "";
    private String              fldFLT_Comments = "";
    private String              fldFLT_Path = "";
    private short               fldFLT_RltvPathType = 0;
    private String              fldFLT_RltvPathPath = "";

	/**
	 * The copy is made field by field; all fields are primitives or Strings, so the two filters
	 * share nothing changeable.
	 */
	@Override
    public Object clone()
        throws CloneNotSupportedException {

            return super.clone();
        }

    public BJdbFilter() {
        super();
    }

    public BJdbFilter(int filterType, int compareOp) {
        this(filterType, compareOp, "");  // this invokes the constructor below
    }

    public BJdbFilter(int filterType, int compareOp, String value) {
        this();
        setType(filterType);
        setCompareOp(compareOp);
        setValue(value);
    }

    @Override
    public String toString() {
        // Renders type:compare:value, so a filter with the empty default value ends in a colon.
        return BJFilterFuncs.typeName(getType()) 
                + ":" + BJFilterFuncs.compareName(getCompareOp())
                + ":" + getValue();
    }

    @Override
    public boolean equals(Object obj) {
        // Null gives false; any object that is not a BJdbFilter falls through to Object.equals,
        // which compares identity and so also gives false.
        if (obj == null) {
            return false;
        }
        // The Enabled checks reject any mismatch of the flag. The string checks call equals on
        // this filter's values, which relies on them being non-null, as the initializers make
        // them.
        if (obj instanceof BJdbFilter) {
            BJdbFilter lvNewItem = (BJdbFilter) obj;
            // see if this object is equal to other object by value:
            //   -- each same property
            if (this.getEnabled()) {
                if (!lvNewItem.getEnabled()) {
                    return false;
                }
            }
            else {
                if (lvNewItem.getEnabled()) {
                    return false;
                }
            }
            if (this.getType() != lvNewItem.getType()) {
                return false;
            }
            if (this.getCompareOp() != lvNewItem.getCompareOp()) {
                return false;
            }
            if (!this.getValue().equals(lvNewItem.getValue())) {
                return false;
            }
            if (!this.getPath().equals(lvNewItem.getPath())) {
                return false;
            }
            if (!this.getComments().equals(lvNewItem.getComments())) {
                return false;
            }
            if (!this.getRltvPathPath().equals(lvNewItem.getRltvPathPath())) {
                return false;
            }
            if (this.getRltvPathType() != lvNewItem.getRltvPathType()) {
                return false;
            }
            if (this.getScope() != lvNewItem.getScope()) {
                return false;
            }

            return true;
        }
        // not a BJdbFilter
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal filters in the same
        // hash bucket.
        return Objects.hash(getEnabled(), getType(), getCompareOp(), getValue(), getPath(),
                getComments(), getRltvPathPath(), getRltvPathType(), getScope());
    }

    // Returns true if this filter can work on the given path alone;
    // false means the filter requires a folder scope.
    public boolean selfContained() {
        // This filter always answers false, so callers treat it as needing a folder scope.
        return false;
    }

    public boolean selfRejectsPathname(String pathname) {
        // Always false: this filter never rejects a pathname by itself.
        return false;
    }

    private int getScope() {
        return fldFLT_Scope;
    }

    public int getType() {
        return fldFLT_Type;
    }
    public void setType(int pInt) {
        fldFLT_Type = pInt;
    }

    private boolean getEnabled() {
        return fldFLT_Enabled;
    }

    public int getCompareOp() {
        return fldFLT_CompareOp;
    }
    public void setCompareOp(int pInt) {
        fldFLT_CompareOp = pInt;
    }

    public String getValue() {
        return fldFLT_Value;
    }
    public void setValue(String pString) {
        fldFLT_Value = pString;
    }

    public String getComments() {
        return fldFLT_Comments;
    }
    public void setComments(String pString) {
        fldFLT_Comments = pString;
    }

    public String getPath() {
        return fldFLT_Path;
    }
    public void setPath(String pFld) {
        fldFLT_Path = pFld;
    }

    public String getRltvPathPath() {
        return fldFLT_RltvPathPath;
    }
    public void setRltvPathPath(String pFld) {
        fldFLT_RltvPathPath = pFld;
    }

    public short getRltvPathType() {
        return fldFLT_RltvPathType;
    }
    public void setRltvPathType(short pFld) {
        fldFLT_RltvPathType = pFld;
    }

}
