package com.tornetia.dal.facade;

import com.tornetia.dal.db.DB;

import java.sql.SQLException;

public abstract class Facade {
	protected final DB			db;
	private int					prepCycle;

	protected Facade(DB db) {
		this.db = db;
		// Starts one below the DB's cycle, so it differs from the current cycle when prepare()
		// first runs.
		prepCycle = db.cycle() - 1;
	}

	public String toString() {
		return className() + ": prepCycle " + prepCycle + ", DB: "
			+ db.status();
	}

	protected String className() {
		String name = getClass().getName();
		int dot = name.lastIndexOf(".");
		if (dot >= 0)
			name = name.substring(dot + 1);
		return name;
	}

	/**
	 Recreates the tables regardless of the DB's cycle - also resets some
	 values to defaults.
	 <p>
	 Does NOT increment the Cycle (that has to be done externally).
	 */
	public abstract void renew() throws SQLException;

	protected final synchronized void prepare() throws SQLException {
		if (db.cycledSince(prepCycle)) {
			// The cycle is recorded only after reprepare succeeds, so a failure is retried on the
			// next call.
			reprepare();
			prepCycle = db.cycle();
		}
	}

	protected abstract void reprepare() throws SQLException;
}
