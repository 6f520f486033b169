package com.tornetia.diffengine.api;

import java.io.IOException;

/**
	A FileSummary may represent only a partial, or even a completely null
	backup for an evolved File.
*/
public interface FileSummary
{
	/**
	 * Return the history this summary belongs to.
	 */
	public FileHistory getHistory();

	/**
	 * Summary IDs grow with age order: a basis always has a smaller ID.
	 */
	public long getID();

	public BackupAttributes getAttributes();

	public void addAttributes( BackupAttributes attrs);

	/**
		Persist this file summary as having been backed up.
	*/
	public void persist() throws IOException;


	/**
		Mark this file summary as having been completed.
	*/
	public void complete() throws IOException;

	/**
	 * Remove this summary from its history.
	 */
	public FileSummary remove() throws IOException;

	/**
	 * Return the next older summary, or null after the oldest.
	 */
	public FileSummary nextSummary( boolean forUpdate) throws IOException;

	/**
		Return this FileSummary's FileSummary basis. Or return null if none.
	*/
	public FileSummary basisSummary() throws IOException;

	/**
		Associate a basis with this FileSummary. If null, it has no
		basis.
	*/
	public void setBasis( FileSummary basis) throws IOException;

	/**
	 * Return the count of fork slots in use, including null gaps below the highest one.
	 */
	public int forks();

	public ForkInfo getForkInfo( int which);

	public void addForkInfo( int which, ForkInfo info) throws IOException;

}
