package com.bea.jvm;

import java.security.BasicPermission;

/**
 * A ManagementPermission is used by the system to protect access
 * to certain features that allow the state of the virtual machine
 * to be changed. This ensures that access to JVM Management API
 * can be controlled.
 *
 * <P>
 * The following table provides a summary description of what a given
 *  permission allows.
 * 
 * <table BORDER CELLPADDING=2 CELLSPACING=2>
 * <tr>
 * <th>Permission Target Name</th>
 * <th>Permission Allows</th>
 * </tr>
 * <tr>
 * <td>createInstance</td>
 * <td>Allows caller to instantiate a Target</td>
 * </tr>
 * <tr>
 * <td>internalAccess</td>
 * <td>Allows caller to access internal implementation classes.</td>
 * </tr>
 * </table>
 * 
 * @see java.security.Permission 
 * @see java.security.BasicPermission
 * @see java.security.Permissions 
 * @see java.security.PermissionCollection
 * @see java.lang.SecurityManager
 * 
 *
 */
public class ManagementPermission extends BasicPermission {

	/**
	 * Fixed so that serialized permissions stay readable. Changing it breaks deserialization of
	 * existing data.
	 */
	private static final long serialVersionUID = 4378220603474219277L;

	/**
	 * Creates a new instance of <code>ManagementPermission</code> with the
	 * specified name.
	 * The name is the symbolic name of the <code>ManagementPermission</code>. 
	 * @param name the name of the ManagementPermission
	 */
	public ManagementPermission(String name) {
		// BasicPermission rejects a null name with NullPointerException and an empty name with
		// IllegalArgumentException. It accepts a trailing "*" wildcard.
		super(name);
	}
    
    /**
	 * Creates a new instance of <code>ManagementPermission</code> with the
	 * specified name and actions. 
	 * The name is the symbolic name of the <code>ManagementPermission</code>. 
	 * The  actions parameter is currently unused and should be set to 
	 * <code>null</code>. 
	 * @param name the name of the ManagementPermission
	 * @param actions this must be set to <code>null</code>
	 */
	public ManagementPermission(String name, String actions) {
		// BasicPermission ignores actions, so this behaves exactly like the one-argument
		// constructor.
		super(name,actions);
	}

    /**
	 * Permission given to the user. This allows the caller to instantiate a
	 * Target.
	 */
	public static final String CREATE_INSTANCE = "createInstance";

	/**
	 * Permission given to the user. This allows the caller to access
	 * internal implementation classes.
	 */
	static final String INTERNAL_ACCESS = "internalAccess";    
}
