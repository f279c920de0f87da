/*
 * A deprecated list type for Program objects; only subclasses or this package construct it.
 */
package se.evtetra.api.model.response;

import java.util.ArrayList;

import se.evtetra.api.model.Program;

@Deprecated
public class ListPrograms extends ArrayList<Program>{
	
	private static final long serialVersionUID = 181946565470372524L;
	
	protected ListPrograms(){};
}
