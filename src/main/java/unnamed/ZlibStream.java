/*
 * ZlibInputStream's engine: it takes input from input[inputOffset..+availableInput] and writes to
 * output[outputOffset..+availableOutput], moving offsets and counts past what was used, as zlib's
 * z_stream does. The work is handed to java.util.zip. Results: 0 progress, 1 end of stream, -3
 * bad data (message says why), -5 no progress possible.
 */
package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class ZlibStream {
    public byte[] input;
    public int inputOffset;
    public int availableInput;
    public byte[] output;
    public int outputOffset;
    public int availableOutput;
    public String message;

    private Inflater inflater;
    private Deflater deflater;

    public int inflateInit() {
        inflater = new Inflater();
        return 0;
    }

    public int inflate(int flush) {
        inflater.setInput(input, inputOffset, availableInput);
        int produced;
        try {
            produced = inflater.inflate(output, outputOffset, availableOutput);
        } catch (DataFormatException e) {
            message = e.getMessage();
            return -3;
        }
        int used = availableInput - inflater.getRemaining();
        inputOffset += used;
        availableInput -= used;
        outputOffset += produced;
        availableOutput -= produced;
        if (inflater.finished()) return 1;
        if (inflater.needsDictionary()) {
            message = "need dictionary";
            return -3;
        }
        return (produced == 0 && used == 0) ? -5 : 0;
    }

    /** flush: 0 none, 2 sync, 4 finish, as in zlib. */
    public int deflate(int flush) {
        if (deflater == null) deflater = new Deflater();
        deflater.setInput(input, inputOffset, availableInput);
        long before = deflater.getBytesRead();
        if (flush == 4) deflater.finish();
        int produced = deflater.deflate(output, outputOffset, availableOutput, flush == 2 ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH);
        int used = (int) (deflater.getBytesRead() - before);
        inputOffset += used;
        availableInput -= used;
        outputOffset += produced;
        availableOutput -= produced;
        if (deflater.finished()) return 1;
        return (produced == 0 && used == 0) ? -5 : 0;
    }
}
