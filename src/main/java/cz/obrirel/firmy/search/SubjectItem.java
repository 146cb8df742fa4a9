/*
 * Plain mutable holder with a name, a long field and two integer ids.
 */
package cz.obrirel.firmy.search;

public class SubjectItem {
	
	public String name;
	public long ic;
	public int subjectId;
	public int premiseId;
}
