/*
 * Declares the storage operations for histories and their summaries: looking up a history,
 * allocating, stepping through, filling, persisting, finishing and removing summary IDs, deleting
 * diff IDs and reading the last one, creating Differences sized by slot count and digest size, and
 * making temporary files or directories. Every method except digestName and debugString may throw
 * IOException.
 */
package com.tornetia.diffengine.dao;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.HistorySequence;

import java.io.File;
import java.io.IOException;

public interface HistorianDAO {
  
  void renew() throws IOException;
  
  void deleteDiffID(int diffID) throws IOException;
  
  int lastDiffID() throws IOException;
  
  HistoryTransfer getHistory(HistorySequence hist, boolean required)
      throws IOException;
  
  String digestName(int code);
  
  Differences persistableDifferences(final int slots, int digestSize)
      throws IOException;
  
  String debugString(Object historyID, Long summaryID);
  
  Long newSummaryID(Object historyID) throws IOException;
  
  void remove(Object history, final Long item) throws IOException;
  
  Long nextSummaryID(Object historyID, Long summaryID, boolean forward)
      throws IOException;
  
  void fillSummary(final SummaryTransfer summary) throws IOException;
  
  void persist(final SummaryTransfer summary) throws IOException;
  
  void finish(final SummaryTransfer summary) throws IOException;
  
  File makeTemp(boolean directory, String prefix, String suffix)
      throws IOException;
}
