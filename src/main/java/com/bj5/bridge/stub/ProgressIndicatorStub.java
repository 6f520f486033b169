/*
 * Holds a progress indicator's values in plain fields so callers can set and read them back, while
 * display and the animation methods do nothing. Values are kept as given: incrementBy adds with no
 * check against maxVal, so 95 plus 10 gives 105.
 */
package com.bj5.bridge.stub;

import com.bj5.bridge.ProgressIndicator;

@SuppressWarnings("unused")
public
class ProgressIndicatorStub
implements ProgressIndicator
{
public ProgressIndicatorStub (String pName)
	{
	name = pName;
	}//ProgressIndicatorStub

private String  name;
/**
 * These start at 0.0, and isIndeterminate at false, until a setter changes them.
 */
private double  minVal;
private double  maxVal;
private double  curVal;
private boolean  isIndeterminate;

public boolean isIndeterminate ()
	{ return isIndeterminate; }//isIndeterminate

public double  doubleValue ()
    {  return curVal; }

public double  maxValue ()
    {  return maxVal; }

public double  minValue ()
    {  return minVal; }

public void  display ()
  {}

public void  incrementBy (
	double pDelta)
    {
	curVal += pDelta;
    }

public void  setDoubleValue (
	double pValue)
    {
	curVal = pValue;
    }

public void  setMinValue (
	double pValue)
    {
	minVal = pValue;
    }

public void  setMaxValue (
	double pValue)
    {
    maxVal = pValue;
    }

public void  setIndeterminate (
	boolean pYes)
    {
	isIndeterminate = pYes;
    }

public void  setUsesThreadedAnimation (
  boolean  pState)
  {}

public void  startAnimation (
  Object  pSender)
  {}

public void  stopAnimation (
  Object  pSender)
  {}





}//ProgressIndicatorStub
