package com.tornetia.timemachine;

/**
 * Any failures in discovering which Time Machine interface to use
 * will result in attempts to access that interface throwing a
 * TimeMachineException.
 */
public class TMFailedToLoadImp extends TimeMachine { }
