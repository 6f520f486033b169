/*
 * Holds the result of a version check: a minimum and a maximum version record (ID, description,
 * file name on the server), plus a primary and an optional secondary server location for fetching
 * files. setFromArray fills everything from a CGI reply in a fixed order through the public
 * setters, which normalize protocol and path. getPrimaryURL and getSecondaryURL join the stored
 * base path with a caller's sub-path, unless a system property read when the location is set
 * overrides it. isUpToDate compares the application's own version code with the maximum ID.
 */
package com.bj5.sess.backend;

import com.bj5.core.BJConstants;

import java.net.MalformedURLException;
import java.net.URL;

public class BJUserVrsnCheckInfo
{
    private int     ivMinId = 0;
    private String  ivMinDesc = null;
    private String  ivMinFileNameOnServer = null;

    private int     ivMaxId = 0;
    private String  ivMaxDesc = null;
    private String  ivMaxFileNameOnServer = null;

    private String  ivPrimaryProtocol = null;
    private int     ivPrimaryPort = 0;
    private String  ivPrimaryHostOrIP = null;
    private String  ivPrimaryBasePath = null;

    private boolean ivScndaryIsActive = false;
    private String  ivScndaryProtocol = null;
    private int     ivScndaryPort = 0;
    private String  ivScndaryHostOrIP = null;
    private String  ivScndaryBasePath = null;

    public BJUserVrsnCheckInfo()
    {
        super();
    }

    /**
     * Expected layout: [0] "OK"; [1..3] min ID, description, file; [4..6] the same for max;
     * [7..10] primary protocol, port, host, base path; [11..15] secondary active flag (1 means
     * active), protocol, port, host, base path. Entries after index 15 are not read.
     */
    public void setFromArray(final String[] pDataFromCGI)
      throws Exception
    {
        if ((pDataFromCGI == null) ||
            (pDataFromCGI.length < 17))
        {
            throw new IllegalArgumentException("setFromArray received invalid value: " + pDataFromCGI);
        }

        if (!("OK".equals(pDataFromCGI[0])))
        {
            throw new Exception("setFromArray expected 'OK', got: " + pDataFromCGI[0]);
        }

        // Numeric fields go through parseInt, so a bad value throws NumberFormatException after
        // the earlier setters have already updated this object; for example, a bad primary port at
        // index 8 leaves the new min and max in place.
        int     i = 1;
        //Min ID
        int     lvId = Integer.parseInt(pDataFromCGI[i++]);
        String  lvDesc = pDataFromCGI[i++];
        String  lvFileName = pDataFromCGI[i++];
        setMinInfo(lvId, lvDesc, lvFileName);

        //Max ID
        lvId = Integer.parseInt(pDataFromCGI[i++]);
        lvDesc = pDataFromCGI[i++];
        lvFileName = pDataFromCGI[i++];
        setMaxInfo(lvId, lvDesc, lvFileName);

        //Primary URL
        String  lvProtocol = pDataFromCGI[i++];
        // In the reply, the port comes before the host, while setPrimaryURLInfo takes the host
        // before the port.
        int     lvPort = Integer.parseInt(pDataFromCGI[i++]);
        String  lvHostOrIP = pDataFromCGI[i++];
        String  lvBasePath = pDataFromCGI[i++];
        setPrimaryURLInfo(lvProtocol, lvHostOrIP, lvPort, lvBasePath);

        //Secondary URL
        boolean lvScndaryIsActive = (Integer.parseInt(pDataFromCGI[i++]) == 1);
        lvProtocol = pDataFromCGI[i++];
        lvPort = Integer.parseInt(pDataFromCGI[i++]);
        lvHostOrIP = pDataFromCGI[i++];
        lvBasePath = pDataFromCGI[i++];
        setSecondaryURLInfo(lvScndaryIsActive, lvProtocol, lvHostOrIP, lvPort, lvBasePath);
    }

    public void setMaxInfo(final int     pId,
                           final String  pDesc,
                           final String  pFileNameOnServer)
    {
        ivMaxId = pId;
        ivMaxDesc = pDesc;
        ivMaxFileNameOnServer = pFileNameOnServer;
    }

    public void setMinInfo(final int     pId,
                           final String  pDesc,
                           final String  pFileNameOnServer)
    {
        ivMinId = pId;
        ivMinDesc = pDesc;
        ivMinFileNameOnServer = pFileNameOnServer;
    }

    public String  getMaxDesc()
    {
        return ivMaxDesc;
    }

    public String  getMaxFileNameOnServer()
    {
        return ivMaxFileNameOnServer;
    }

    public int     getMaxId()
    {
        return ivMaxId;
    }

    /**
     * True when the running version code is at least the max ID; for example, code 120 against max
     * 121 gives false. The min ID plays no part.
     */
    public boolean isUpToDate()
    {
        return (BJConstants.bjkVersCode() >= getMaxId());
    }

    public int     getMinId()
    {
        return ivMinId;
    }

    private String cleanProtocol(final String pProtocol)
    {
        if ((pProtocol == null) || (pProtocol.length() == 0))
        {
            return "http";
        }

        final int lvIndx = pProtocol.indexOf(':');
        if (lvIndx > 0)
        {
            return pProtocol.substring(0, lvIndx);
        }

        return pProtocol;
    }

    /**
     * Ensures a leading and a trailing slash: "updates" becomes "/updates/", "/a/" stays as it is,
     * empty becomes "/", and null stays null. Sub-paths are appended directly, so they should not
     * start with a slash.
     */
    private String cleanPath(final String pPath)
    {
        if (pPath == null)
        {
            return null;
        }

        if (pPath.length() == 0)
        {
            return "/";
        }

        String lvPfx = "/";
        String lvSfx = "/";
        if (pPath.startsWith("/"))
        {
            lvPfx = "";
        }
        if (pPath.endsWith("/"))
        {
            lvSfx = "";
        }

        return (lvPfx + pPath + lvSfx);
    }

    public void setPrimaryURLInfo(final String  pProtocol,
                                  final String  pHostOrIP,
                                  final int     pPort,
                                  final String  pBasePath)
    {
        ivPrimaryProtocol = cleanProtocol(pProtocol);
        ivPrimaryHostOrIP = pHostOrIP;
        ivPrimaryPort = pPort;
        ivPrimaryBasePath = cleanPath(pBasePath);
        // The override is read here, so it only affects URL lookups made after this setter runs;
        // an empty value means no override.
        fakePrimaryURL = System.getProperty("opt.update.url.1", "");
    }

    private String fakePrimaryURL;
    /**
     * With an override, the result is the property value plus pSubPath, with no base path and no
     * cleaning; otherwise it is built from the protocol, host, port and cleaned base path.
     */
    public URL getPrimaryURL(final String pSubPath)
      throws MalformedURLException
    {
        if (fakePrimaryURL != null && fakePrimaryURL.length() > 0)
        {
            // Override from the system property
            return new URL(fakePrimaryURL + pSubPath);
        }

        return realPrimaryURL(pSubPath);
    }

    private URL realPrimaryURL(final String pSubPath)
      throws MalformedURLException
    {
        return new URL(ivPrimaryProtocol,
                       ivPrimaryHostOrIP,
                       ivPrimaryPort,
                       ivPrimaryBasePath + pSubPath);
    }

    public void setSecondaryURLInfo(final boolean pIsActive,
                                    final String  pProtocol,
                                    final String  pHostOrIP,
                                    final int     pPort,
                                    final String  pBasePath)
    {
        // The URL parts are still normalized and stored when the secondary is inactive.
        ivScndaryIsActive = pIsActive;
        ivScndaryProtocol = cleanProtocol(pProtocol);
        ivScndaryHostOrIP = pHostOrIP;
        ivScndaryPort = pPort;
        ivScndaryBasePath = cleanPath(pBasePath);
        fakeSecondaryURL = System.getProperty("opt.update.url.2", "");
    }

    private String fakeSecondaryURL;
    public URL getSecondaryURL(final String pSubPath)
      throws MalformedURLException
    {
        // The inactive check comes first, so an override is ignored while the secondary is
        // inactive.
        if (!ivScndaryIsActive)
        {
            throw new MalformedURLException("Secondary URL is not active");
        }

        if (fakeSecondaryURL != null && fakeSecondaryURL.length() > 0)
        {
            // Override from the system property
            return new URL(fakeSecondaryURL + pSubPath);
        }

        return realSecondaryURL(pSubPath);
    }

    private URL realSecondaryURL(final String pSubPath)
      throws MalformedURLException
    {
        return new URL(ivScndaryProtocol,
                       ivScndaryHostOrIP,
                       ivScndaryPort,
                       ivScndaryBasePath + pSubPath);
    }

    public boolean secondaryIsActive()
    {
        return ivScndaryIsActive;
    }

    /**
     * Lists each field, then both the built and the effective URLs; a URL that fails to build is
     * shown as its exception text instead.
     */
    public String toString()
    {
        StringBuffer lvOut = new StringBuffer();
        lvOut.append("\n ivMinId: ").append(ivMinId);
        lvOut.append("\n ivMinDesc: ").append(ivMinDesc);
        lvOut.append("\n ivMinFileNameOnServer: ").append(ivMinFileNameOnServer);

        lvOut.append("\n ivMaxId: ").append(ivMaxId);
        lvOut.append("\n ivMaxDesc: ").append(ivMaxDesc);
        lvOut.append("\n ivMaxFileNameOnServer: ").append(ivMaxFileNameOnServer);

        lvOut.append("\n ivPrimaryProtocol: ").append(ivPrimaryProtocol);
        lvOut.append("\n ivPrimaryPort: ").append(ivPrimaryPort);
        lvOut.append("\n ivPrimaryHostOrIP: ").append(ivPrimaryHostOrIP);
        lvOut.append("\n ivPrimaryBasePath: ").append(ivPrimaryBasePath);

        lvOut.append("\n ivScndaryIsActive: ").append(ivScndaryIsActive);
        lvOut.append("\n ivScndaryProtocol: ").append(ivScndaryProtocol);
        lvOut.append("\n ivScndaryPort: ").append(ivScndaryPort);
        lvOut.append("\n ivScndaryHostOrIP: ").append(ivScndaryHostOrIP);
        lvOut.append("\n ivScndaryBasePath: ").append(ivScndaryBasePath);

        String lvPP = "unknown";
        try
        {
            lvPP = "" + realPrimaryURL("");
        }
        catch (Exception lvMx) {lvPP = lvMx.toString(); }
        lvOut.append("\n ...realPrimaryURL: ").append(lvPP);

        lvPP = "unknown";
        try
        {
            lvPP = "" + realSecondaryURL("");
        }
        catch (Exception lvMx) {lvPP = lvMx.toString(); }
        lvOut.append("\n .realSecondaryURL: ").append(lvPP);

        lvPP = "unknown";
        try
        {
            lvPP = "" + getPrimaryURL("");
        }
        catch (Exception lvMx) {lvPP = lvMx.toString(); }
        lvOut.append("\n .......primaryURL: ").append(lvPP);

        lvPP = "unknown";
        try
        {
            lvPP = "" + getSecondaryURL("");
        }
        catch (MalformedURLException lvMx) {lvPP = lvMx.toString(); }
        lvOut.append("\n .....secondaryURL: ").append(lvPP);

        return lvOut.toString();
    }
}
