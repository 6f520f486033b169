/*
 * ForkInfo with a public pagerID; the copy constructor copies length, block size and diff count,
 * leaving pagerID zero.
 */
package com.tornetia.dal.facade;

import com.tornetia.diffengine.api.ForkInfo;

public class CatForkInfo extends ForkInfo {

    public int pagerID;
    
    public CatForkInfo(ForkInfo that) {
        super(that.length(), that.blockSize(), that.diffCount());
    }

    public CatForkInfo(long length, int blockSize, int diffCount) {
        super(length, blockSize, diffCount);
    }
}
