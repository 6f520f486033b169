package com.tornetia.diffengine.api;

import java.sql.SQLException;

/**
	HistorySequence supports exchanges between Historian and HistorianDAO.
*/
public interface HistorySequence
{
	/**
		Return the current sequence category ID.
	*/
	public int currentCatID();


	/**
		Return false if no more sequence; true if more.
	*/
	public boolean next() throws SQLException;


	/**
		Return the catID of the past record to which currency
		has just been set.
	*/
	public int pastCatID() throws SQLException;


	/**
		Return the basisID of the past record to which currency
		has just been set.
	*/
	public int pastBasisID() throws SQLException;


	/**
		Return the backup stamp, in seconds, of the past record to which
		currency has just been set.
	*/
	public long pastBUSecs() throws SQLException;


	/**
		Close this sequence.
	*/
	public void close() throws SQLException;
}
