/*
 * Receives the outcome of each over-the-air update step of the card reader, and its progress, as
 * BBPOS translates them from the update service.
 */
package interfaces;

import utils.ePNEnums;

/**
 * Firmware and configuration update events of the card reader.
 */
public interface ePNDeviceUpdateListener {
    void onFinishedCheckingForUpdate(boolean pFound, boolean pForced);

    void onFinishedUpdatingFirmware(ePNEnums.ePNDeviceOTAResult pResult);

    void onFinishedUpdatingConfiguration(ePNEnums.ePNDeviceOTAResult pResult);

    void onCheckForUpdateFailed(ePNEnums.ePNDeviceOTAResult pResult);

    void onReturnUpdateProgress(double pPct);
}
