/*
 * Stage labels that the journaling and rebuild code pass to step observers: prepare() gets a label
 * with "@" after JOURNALING_PREFIX, while at() and step() get IN_ labels.
 */
package com.tornetia.dal.journaling;

/**
 * Well-known stage names.
 */
public interface Stages
{
    static final String JOURNALING_PREFIX = "JRNL:";

    static final String PREP = JOURNALING_PREFIX + "@";
    static final String PREP_START = PREP + "start";
    static final String PREP_CAPTURE = PREP + "capture";

    static final String PREP_CHECKPOINT = PREP + "checkpoint";
    static final String PREP_CHANGEOVER = PREP + "changeover";
    static final String PREP_HALT = PREP + "halt";

    static final String IN_SYNC = JOURNALING_PREFIX + "sync";
    static final String IN_CAPTURE = JOURNALING_PREFIX + "capture";
    static final String IN_SEND = JOURNALING_PREFIX + "send";

    static final String REBUILD_WORD = "rebuild";
    /**
     * Built directly rather than from PREP, giving the same "JRNL:@" start as the other PREP_
     * labels.
     */
    static final String PREP_REBUILD = JOURNALING_PREFIX + "@" + REBUILD_WORD;
    static final String IN_RETRIEVE = JOURNALING_PREFIX + "retrieve";
    static final String IN_CYCLE = JOURNALING_PREFIX + "cycle";
    static final String IN_SKIP = JOURNALING_PREFIX + "skip";
}
