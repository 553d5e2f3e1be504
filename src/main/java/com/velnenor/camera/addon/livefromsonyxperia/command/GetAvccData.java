/*
 * Reads the recorded MP4 file in the app's files directory byte by byte until it finds the avcC
 * box. It then stores that box's payload on the account model, together with the account stream's
 * width and height. The command runs under the GET_AVCC_DATA id. The result is marked SUCCESS only
 * when a payload of positive size was found and read, yet execute returns true on every path.
 */
package com.velnenor.camera.addon.livefromsonyxperia.command;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.CommandResult;
import com.velnenor.camera.addon.livefromsonyxperia.model.StreamSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GetAvccData extends AsyncCommand {

    public static final String VIDEO_PATH = ApplicationLive.getContext().getFilesDir().getAbsolutePath() + "/avcc.mp4";

    public GetAvccData(CommandListener listener) {
        super(CommandClient.COMMAND_GET_AVCC_DATA, listener);
    }

    @Override
    protected boolean execute() {

        Log.get().method();

        File file = new File(VIDEO_PATH);

        if (file.exists()) {
            FileInputStream fis = null;
            // block receives one byte per read; head keeps the last eight bytes seen, a four-byte
            // box size followed by a four-byte box type.
            byte[] block = new byte[1];
            byte[] head = new byte[8];
            int avccSize = 0;

            try {
                fis = new FileInputStream(file);

                // Slide an 8-byte window over the file until the "avcC" box type is found
                while (fis.read(block) != -1) {

                    head[0] = head[1];
                    head[1] = head[2];
                    head[2] = head[3];
                    head[3] = head[4];
                    head[4] = head[5];
                    head[5] = head[6];
                    head[6] = head[7];
                    head[7] = block[0];

                    if (head[4] == 'a' && head[5] == 'v' && head[6] == 'c' && head[7] == 'C') {
                        // The size is a big-endian 32-bit value, with each byte masked to 0-255,
                        // minus the 8 header bytes; for example 00 00 00 2F gives 47 - 8 = 39
                        // payload bytes.
                        avccSize = (0x1000000 * (head[0] & 0xFF)) + ((head[1] & 0xFF) * 256 * 256)
                                + ((head[2] & 0xFF) * 256) + (head[3] & 0xFF) - 8;
                        break;
                    }
                }

                Log.get().d("avcC frame size: " + avccSize);

                // If avcC never appears, avccSize stays 0, and a size field below 8 makes it
                // negative; in both cases nothing is stored and the result stays unset.
                if (avccSize > 0) {
                    byte[] avcc = new byte[avccSize];
                    // The stream is positioned just past the type bytes, so this read fills the
                    // array with the payload that follows the box header.
                    if (fis.read(avcc) > 0) {
                        StreamSize streamSize = new StreamSize();
                        streamSize.mHeight = ApplicationLive.getAccountModel().getStream().getHeight();
                        streamSize.mWidth = ApplicationLive.getAccountModel().getStream().getWidth();

                        ApplicationLive.getAccountModel().setAVCC(avcc, streamSize);
                        mResult.setResult(CommandResult.RESULT.SUCCESS);
                    }
                }
            } catch (IOException e) {
                Log.get().e(e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.get().e(e);
                    }
                }
            }
        }

        // It should not fail
        return true;
    }

}
