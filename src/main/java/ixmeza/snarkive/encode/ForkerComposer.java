package ixmeza.snarkive.encode;

import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.RandomRWArray;
import ixmeza.iox.UTF8;
import ixmeza.snarkive.HoldFileAccess;
import ixmeza.snarkive.HoldFileInfo;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.SnarkiveFormatException;

import java.io.IOException;

/**
 * Composes the whole stream of a file: NEW, NAME, INFO, NOTE (if there is a comment), ACCESS,
 * CREATE, a DATA piece per fork (aux 0 data, 1 resource; the resource fork only if not empty), END.
 * The forks are opened here; reading the stream to its end closes them.
 */
public class ForkerComposer implements Pieces {
    public ForkerComposer() {
    } // new

    public StreamComposing compose(FileForker file) throws IOException {
        if (!file.isFile())
            throw new SnarkiveFormatException("Must be a file: " + file);

        FileInfo fi = file.getFileInfo(true);
        HoldFileInfo hfi = new HoldFileInfo();
        hfi.setFrom(fi);
        HoldFileAccess hfa = new HoldFileAccess();
        hfa.setFrom(file.getFileAccess());

        StreamComposer sc = new StreamComposer();
        sc.append(piece(OP_NEW, 0, true, null));
        sc.append(piece(OP_NAME, 0, true, UTF8.encodeUTF8(file.getLeafName())));
        sc.append(piece(OP_INFO, 0, false, hfi.getBytes()));
        if (fi.getComment().length() > 0)
            sc.append(piece(OP_NOTE, 0, false, UTF8.encodeUTF8(fi.getComment())));
        sc.append(piece(OP_ACCESS, 0, false, hfa.getBytes()));
        sc.append(piece(OP_CREATE, 0, true, null));
        for (int id = 0; id < 2; id++) {
            boolean rsrc = (id != 0);
            if (rsrc && file.length(true) == 0)
                continue;
            PieceEncoder pe = piece(OP_DATA, id, true, null);
            if (file.length(rsrc) > 0)
                pe.setPayload(file.makeForkRandomRW(rsrc, false));
            sc.append(pe);
        } // for each fork
        sc.append(piece(OP_END, 0, true, null));
        return sc;
    } // compose

    private PieceEncoder piece(Integer op, int aux, boolean critical, byte[] payload) {
        PieceEncoder pe = new PieceEncoder(op);
        pe.getHeader().setAux(aux);
        pe.getHeader().setCritical(critical);
        if (payload != null)
            pe.setPayload(new RandomRWArray(payload));
        return pe;
    } // piece
} // class
