package com.tallarix.rice.dashboard.device;

import com.tallarix.common.util.MapUtils;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.keys.core.RKException;
import com.tallarix.licensing.exceptions.ListFeaturesException;

import java.io.IOException;

/**
 * This class is responsible for handling commands that are related to licensing.
 * <p>
 * The commands handled by this class are:
 * <ul>
 * <li>{@link OgjsonCommands#INSTALL_LICENSE} installs a license key through the
 * {@link RossKeysLicenseTableManager}.</li>
 * <li>{@link OgjsonCommands#REMOVE_LICENSE} removes a license key through the
 * {@link RossKeysLicenseTableManager}.</li>
 * <li>{@link OgjsonCommands#ADD_ACTIVATION_LICENSE} adds an activation product key through the
 * {@link ActivationLicenseTableManager}.</li>
 * <li>{@link OgjsonCommands#UPDATE_ACTIVATION_LICENSE} updates an activation product key through the
 * {@link ActivationLicenseTableManager}.</li>
 * <li>{@link OgjsonCommands#DELETE_ACTIVATION_LICENSE} deletes an activation product key through the
 * {@link ActivationLicenseTableManager}.</li>
 * </ul>
 */

public class LicenseCommandHandler {
  private static final String LICENSE_KEY = "license_key";

  private final RossKeysLicenseTableManager licenseManager;
  private final ActivationLicenseTableManager activationLicenseTableManager;

  LicenseCommandHandler(RossKeysLicenseTableManager licenseManager,
      ActivationLicenseTableManager activationLicenseTableManager) {
    this.licenseManager = licenseManager;
    this.activationLicenseTableManager = activationLicenseTableManager;
  }

  void executeLicenseCommand(Command command, String commandName) throws RKException, IOException, ListFeaturesException {
    if (command == null || command.getCommandID() == null || commandName == null) {
      return;
    }

    String licenseKey;
    // The command is routed by commandName, not by command.getCommandID(), which is only checked
    // for null.
    switch (OgjsonCommands.getParamNameForCommand(commandName)) {
      case INSTALL_LICENSE:
        licenseKey = MapUtils.stringFromMap(command.getArguments(), LICENSE_KEY, null);
        // A command without the key argument is silently ignored rather than reported.
        if(licenseKey != null){
          licenseManager.installLicenseKey(licenseKey);
        }
        break;
      case REMOVE_LICENSE:
        licenseKey = MapUtils.stringFromMap(command.getArguments(), LICENSE_KEY, null);
        if(licenseKey != null){
          licenseManager.removeLicenseKey(licenseKey);
        }
        break;
      case ADD_ACTIVATION_LICENSE:
        // Activation commands read the "productKey" argument instead of LICENSE_KEY.
        String productKey = MapUtils.stringFromMap(command.getArguments(), "productKey", null);
        if(productKey != null){
          activationLicenseTableManager.addProductKey(productKey);
        }
        break;
      case UPDATE_ACTIVATION_LICENSE:
        productKey = MapUtils.stringFromMap(command.getArguments(), "productKey", null);
        if(productKey != null){
          activationLicenseTableManager.updateProductKey(productKey);
        }
        break;
      case DELETE_ACTIVATION_LICENSE:
        productKey = MapUtils.stringFromMap(command.getArguments(), "productKey", null);
        if(productKey != null){
          activationLicenseTableManager.deleteProductKey(productKey);
        }
        break;
      // Any other command name does nothing here, so unrelated commands can pass through without
      // error.
      default:
        break;
    }
  }
}
