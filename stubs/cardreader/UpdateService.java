/*
 * STAND-IN for the card reader's update service, part of the reader's stand-in (see CardReader).
 * It holds the reader's firmware and configuration versions and the latest ones, and brings the
 * reader up to date in four steps of progress. A firmware update is forced, a configuration
 * update is not.
 */
package cardreader;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the reader's firmware and configuration versions and reports checks and update results to
 * its listener through the main looper. An update needs the reader connected. A needed update
 * reports progress 25, 50, 75 and 100 at half-second steps, then stores the latest version.
 * stopUpdate cancels the pending step and reports the update as stopped.
 */
public class UpdateService {
    public enum Result { UPDATE_SUCCESS, UPDATE_STOPPED, NO_UPDATE_REQUIRED, DEVICE_COMM_ERROR }

    public interface Listener {
        void onUpdateChecked(boolean bFound, boolean bForced);

        void onUpdateCheckFailed(Result pResult);

        void onUpdateProgress(double pPct);

        void onFirmwareUpdated(Result pResult);

        void onConfigUpdated(Result pResult);
    }

    private static final String LATEST_FIRMWARE = "1.1.0";
    private static final String LATEST_CONFIG = "7";

    private final CardReader myReader;
    private final Listener myListener;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private String sFirmware = "1.0.3";
    private String sConfig = "6";
    private Runnable pendingStep;
    private boolean bUpdatingFirmware;

    public UpdateService(CardReader pReader, Listener pListener) {
        myReader = pReader;
        myListener = pListener;
    }

    public void checkForUpdate() {
        if (!myReader.isConnected()) {
            myHandler.post(() -> myListener.onUpdateCheckFailed(Result.DEVICE_COMM_ERROR));
            return;
        }
        boolean firmwareOld = !sFirmware.equals(LATEST_FIRMWARE);
        myHandler.post(() -> myListener.onUpdateChecked(firmwareOld || !sConfig.equals(LATEST_CONFIG), firmwareOld));
    }

    public void updateFirmware() {
        update(true, sFirmware.equals(LATEST_FIRMWARE));
    }

    public void updateConfiguration() {
        update(false, sConfig.equals(LATEST_CONFIG));
    }

    public void stopUpdate() {
        if (pendingStep == null)
            return;
        myHandler.removeCallbacks(pendingStep);
        pendingStep = null;
        finish(Result.UPDATE_STOPPED);
    }

    private void update(boolean bFirmware, boolean bUpToDate) {
        bUpdatingFirmware = bFirmware;
        if (!myReader.isConnected())
            finish(Result.DEVICE_COMM_ERROR);
        else if (bUpToDate)
            finish(Result.NO_UPDATE_REQUIRED);
        else
            step(25);
    }

    private void step(int pPct) {
        pendingStep = () -> {
            myListener.onUpdateProgress(pPct);
            if (pPct < 100) {
                step(pPct + 25);
                return;
            }
            pendingStep = null;
            if (bUpdatingFirmware)
                sFirmware = LATEST_FIRMWARE;
            else
                sConfig = LATEST_CONFIG;
            finish(Result.UPDATE_SUCCESS);
        };
        myHandler.postDelayed(pendingStep, 500);
    }

    private void finish(Result pResult) {
        if (bUpdatingFirmware)
            myHandler.post(() -> myListener.onFirmwareUpdated(pResult));
        else
            myHandler.post(() -> myListener.onConfigUpdated(pResult));
    }
}
