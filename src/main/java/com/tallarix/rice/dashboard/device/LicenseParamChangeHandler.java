package com.tallarix.rice.dashboard.device;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.Param.UpdateType;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.config.ILicenseServerConfiguration;
import com.tallarix.licensing.model.LicenseServer;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseParamChangeHandler implements Observer
{
    private static final Logger logger = LoggerFactory.getLogger(LicenseParamChangeHandler.class);

    /**
     *  Prefix for activation settings parameters
     */
    private static final String LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX = "licensing.activation.settings.";

    /**
     *  Prefix for activation parameters
     */
    private static final String LICENSING_ACTIVATION_PARAM_PREFIX = "licensing.activation.";

    /**
     *  Prefix for rosskeys parameters
     */
    private static final String LICENSING_ROSSKEYS_PARAM_PREFIX = "licensing.";

    /**
     *  Activation setting param oid names
     */
    private static final String HOSTNAME = "hostname";
    private static final String PORT = "port";
    private static final String SERVER_TYPE = "servertype";
    private static final String HTTPS_CONNECTION = "httpsconnection";
    private static final String TEST_CONNECTION = "testconnection";

    private static final String SHOW_LICENSING_MESSAGE = "licensing.show.message";
    private static final String LICENSING_MESSAGE = "licensing.message";

    private final DashBoardSystemDevice dashBoardSystemDevice;
    private final RossKeysLicenseTableManager licenseManager;
    private final ActivationLicenseTableManager activationLicenseManager;

    /**
     *  Constructor.
     *
     *  @param dashBoardSystemDevice DashBoard system device.
     *  @param licenseManager Manages the Ross key license table.
     *  @param activationLicenseManager Manages the activation license table.
     */
    LicenseParamChangeHandler(DashBoardSystemDevice dashBoardSystemDevice,
                              RossKeysLicenseTableManager licenseManager,
                              ActivationLicenseTableManager activationLicenseManager)
    {
        this.dashBoardSystemDevice = dashBoardSystemDevice;
        this.licenseManager = licenseManager;
        this.activationLicenseManager = activationLicenseManager;

        // Registers with both managers so their change notifications reach update.
        licenseManager.addObserver(this);
        activationLicenseManager.addObserver(this);
    }

    /**
     *  Handles param value update when a param from this handler 
     *  gets updated from external device.
     *
     *  @param param the parameter that is changed.
     *  @param newValue new value to be set.
     *  @param oidAsStr the OID of the changed parameter.
     *  @throws ParameterEncodingException if values found causes
     *          param encoding exception
     */
    void changeParam(Param<?> param, Object newValue, String oidAsStr) throws ParameterEncodingException
    {
        if (dashBoardSystemDevice == null 
            || licenseManager == null 
            || param == null 
            || oidAsStr == null)
        {
            return;
        }

        // Check if this is an update to a licensing parameter.
        if (oidAsStr.indexOf("license_key") != -1)
        {
            updateLicenseKeyParam(param, oidAsStr, newValue);
            return;
        }

        switch (oidAsStr)
        {
            case LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HOSTNAME:
                // If the value is provided check to see if it's a valid hostname.
                if (!(newValue instanceof String[]))
                {
                    return;
                }
                String[] newStringValues = (String[]) newValue;
                if (newStringValues.length > 0
                        && newStringValues[0] != null)
                {
                    // The trimmed hostname is stored, not the raw input, so saved settings never
                    // carry surrounding whitespace; an invalid hostname leaves the old value in
                    // place.
                    String hostname = newStringValues[0].trim();
                    if (LicensingUtils.validateHostname(hostname))
                    {
                        param.setValue(dashBoardSystemDevice, hostname, UpdateType.Report);
                    }
                }
                break;
            case LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + PORT:
                // If the value is provided check to see if it's a valid port.
                if (!(newValue instanceof Number[]))
                {
                    return;
                }
                Number[] newNumberValues = (Number[]) newValue;
                // Only the first element is validated, but the whole incoming array is stored.
                if (newNumberValues.length > 0 
                        && LicensingUtils.validatePort(newNumberValues[0].intValue()))
                {
                    param.setValue(dashBoardSystemDevice, newValue, UpdateType.Report);
                }
                break;
            case LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + SERVER_TYPE:
            case LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HTTPS_CONNECTION:
                // If the value is provided use it to update the server type or HTTPS setting.
                if (newValue instanceof Number[])
                {
                    newNumberValues = (Number[]) newValue;
                    // Both server type and HTTPS are two-state flags, so any first element other
                    // than 0 or 1 is ignored and the param keeps its old value.
                    if (newNumberValues.length > 0 
                        && (newNumberValues[0].intValue() == 0
                        || newNumberValues[0].intValue() == 1))
                    {
                        param.setValue(dashBoardSystemDevice, newValue, UpdateType.Report);
                        // Only a server type change resets hostname, port and HTTPS to defaults;
                        // the HTTPS case shares the 0/1 check but stops after storing the value.
                        if (oidAsStr.equals(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + SERVER_TYPE))
                        {
                            setDefaultServerValues(newNumberValues[0].intValue() == 1);
                        }
                    }
                }
                break;
            case LICENSING_ROSSKEYS_PARAM_PREFIX + "refresh":
                refreshLicenses(false);       
                break;
            case LICENSING_ACTIVATION_PARAM_PREFIX + "savesettings":
                saveServerSettings();        
                break;
            case LICENSING_ACTIVATION_PARAM_PREFIX + TEST_CONNECTION:
                testServerConnection();        
                break;
            case SHOW_LICENSING_MESSAGE:
                if (newValue instanceof Number[])
                {
                    // Any numeric write to the show-message flag clears the message, because an
                    // empty message sets the flag back to 0.
                    showActivationMessage(false, "");
                }
                break;
            default:
                break;
        } 
    }

    /**
     * Update license key parameter value.
     *
     * @param licenseKeyParam A license key parameter object.
     * @param oid The OID of the param.
     * @param newValue The new value to be set for the param.
     */
    private void updateLicenseKeyParam(Param<?> licenseKeyParam, String oid, Object newValue)
    {
        if (licenseKeyParam == null 
            || newValue == null
            || oid == null)
        {
            return;
        }

        // A String key longer than 23 characters is dropped without touching either the key or its
        // status; non-String values are not length-checked here.
        if (((((newValue instanceof String)) && (((String) newValue).length() > 23))))
        {
            return;
        }
        try
        {
            // The row is every digit in the OID joined together, so "licensing.3.license_key"
            // gives 3; an OID with digits elsewhere in its name yields a different number, and one
            // with no digits gives -1.
            int row = getRowFromOid(oid);
            Param<?> licenseKeyStatusParam = dashBoardSystemDevice.locateParam(LICENSING_ROSSKEYS_PARAM_PREFIX
                + row + ".license_status");

            // The key is only stored when its matching status param exists, so key and status
            // change together; the status is then reset to unchecked until the licenses are
            // refreshed.
            if (row >= 0 && licenseKeyStatusParam != null)
            {
                licenseKeyParam.setValue(dashBoardSystemDevice, newValue, UpdateType.Report);
                licenseKeyStatusParam.setValue(dashBoardSystemDevice, "Unchecked License Key<#FFFF00>", UpdateType.Report);
            }
        }
        catch (ParameterEncodingException e)
        {
            logger.error("Failed to update license key", e);
        }
    }

    /**
     * Get a row number from a given OID.
     *
     * @param oid The OID.
     *
     * @return The row number.
     */
    private int getRowFromOid(String oid)
    {
        if (oid == null)
        {
            return -1;
        }
        // Stripping all non-digits means a very long digit run overflows int and falls into the
        // NumberFormatException branch, returning -1.
        String splitString = oid.replaceAll("[^0-9]", "");
        try
        {
            return Integer.parseInt(splitString);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Update the Ross key licensing parameters.
     * 
     * @param isInitializing True if the method is called during Device Model init. False otherwise.
     */
    void refreshLicenses(boolean isInitializing)
    {
        final Param<?> licensingParam = dashBoardSystemDevice.locateParam("licensing");
        final Param<?> licensingRefreshButtonParam = dashBoardSystemDevice.locateParam(LICENSING_ROSSKEYS_PARAM_PREFIX
                + "refresh");

        licenseManager.updateLicenseInformation(licensingParam, licensingRefreshButtonParam, isInitializing);
    }

    /**
     * Update the activation licensing param on refresh 
     *
     * @param isInitializing True if method is called during init of dashboard.
     */
    void refreshActivationLicenses(boolean isInitializing)
    {
        // Strips the trailing dot from the activation prefix to look up the parent
        // "licensing.activation" param.
        final Param<?> licensingParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_PARAM_PREFIX.substring(0,
                LICENSING_ACTIVATION_PARAM_PREFIX.length() - 1));

        activationLicenseManager.updateActivationLicenseInformation(licensingParam, isInitializing);
    }

    /**
     * Update the licensing message during activation
     * 
     * @param isInitializing True if method is called during init of dashboard.
     * @param message the message to set the licensing parameter to
     */
    void showActivationMessage(boolean isInitializing, String message)
    {
        Param<?> licensingShowMessage = dashBoardSystemDevice.locateParam(SHOW_LICENSING_MESSAGE);
        Param<?> licensingMessageParam = dashBoardSystemDevice.locateParam(LICENSING_MESSAGE);
        final UpdateType updateType = DashBoardDeviceUtils.getUpdateType(isInitializing);
        if (licensingShowMessage == null
            || licensingMessageParam == null)
        {
            return;
        }

        try 
        {
            // The visibility flag follows the text: an empty message hides the message area, any
            // other text shows it.
            final int showMessage = message.isEmpty() ? 0 : 1;
            licensingShowMessage.setValue(dashBoardSystemDevice, showMessage, updateType);
            licensingMessageParam.setValue(dashBoardSystemDevice, message, updateType);
        }
        catch (ParameterEncodingException e)
        {
            logger.error("Failed to update activation parameter value");
        }

    }

    /**
     * This method is called whenever the observed object is changed. This will
     * call the refresh methods and update data structures.
     * 
     * @param o the observable object.
     * @param arg an argument passed to the {@code notifyObservers} method.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        // The license manager is compared by identity and the activation manager with equals; a
        // String argument from the activation manager is shown as the activation message after the
        // table refresh.
        if (o == licenseManager)
        {
            refreshLicenses(false);
        }
        else if (o.equals(activationLicenseManager))
        {
            refreshActivationLicenses(false);
            if (arg != null && arg instanceof String)
            {
                showActivationMessage(false, (String) arg);
            }
        }
    }

    /**
     * Read the values from the activation settings parameters and send it to 
     * save via ActivationUtils.
     */
    private void saveServerSettings()
    {
        Param<?> serverTypeParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + SERVER_TYPE);
        Param<?> hostNameParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HOSTNAME);
        Param<?> portParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + PORT);
        Param<?> httpsConnectionParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HTTPS_CONNECTION);

        // Defaults used when a settings param is missing or invalid: empty hostname, port 80,
        // plain HTTP, RPM server.
        String hostname = "";
        int port = 80;
        boolean useHTTPS = false;
        boolean isRPMServer = true;
        if (serverTypeParam != null)
        {
            isRPMServer = ((int) serverTypeParam.getValue(0) == 1);
        }
        if (hostNameParam != null)
        {
            String hostnameValue = hostNameParam.getValueAsString(0);
            if (hostnameValue != null)
            {
                String hostnameTrimmed = hostnameValue.trim();
                if (LicensingUtils.validateHostname(hostnameTrimmed))
                {
                    hostname = hostnameTrimmed;
                }
            }
        }
        if (portParam != null)
        {
            int portValue = (Integer) portParam.getValue(0);
            if (LicensingUtils.validatePort(portValue))
            {
                port = portValue;
            }
        }
        if (httpsConnectionParam != null)
        {
            useHTTPS = ((int) httpsConnectionParam.getValue(0) == 1);
        }
        ActivationUtils activationUtils = ActivationUtils.getInstance();
        // Settings are only saved once ActivationUtils is initialized and has a configuration;
        // otherwise the call does nothing.
        if (activationUtils.isInitialized())
        {
            ILicenseServerConfiguration licenseServerConfiguration = activationUtils.getLicenseServerConfiguration();
            if (licenseServerConfiguration != null) 
            {
                LicenseServer licenseServer = new LicenseServer(hostname, port, useHTTPS, isRPMServer);
                licenseServerConfiguration.saveLicenseServerConfiguration(licenseServer);
            }
        }
    }       

    /**
     * Reads values from the license server settings params and tests the connection 
     * to the license server.
     */
    private void testServerConnection()
    {
        Param<?> serverTypeParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + SERVER_TYPE);
        Param<?> hostNameParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HOSTNAME);
        Param<?> portParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + PORT);
        Param<?> httpsConnectionParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HTTPS_CONNECTION);
        String hostname = "";
        int port = 80;
        boolean useHTTPS = false;
        boolean isRPMServer = true;
        boolean isConnectionSuccessful = false;

        // Stays the failure text when ActivationUtils is not initialized, so a message is always
        // shown.
        String message = "Connection Failed. Check RPM / Activation Hostname and Port information.";
        if (serverTypeParam != null)
        {
            isRPMServer = ((int) serverTypeParam.getValue(0) == 1);
        }
        if (hostNameParam != null)
        {
            // Unlike saving, the test uses the hostname and port as stored, without trimming or
            // validation.
            hostname = (String) hostNameParam.getValueAsString(0);
        }
        if (portParam != null)
        {
            port = (int) portParam.getValue(0);
        }
        if (httpsConnectionParam != null)
        {
            useHTTPS = ((int) httpsConnectionParam.getValue(0) == 1);
        }

        ActivationUtils activationUtils = ActivationUtils.getInstance();
        if (activationUtils.isInitialized())
        {
            LicenseServer testLicenseServer = new LicenseServer(hostname, port, useHTTPS, isRPMServer);
            isConnectionSuccessful = activationUtils.testLicenseServerConnection(testLicenseServer);
            message = isConnectionSuccessful ? "Connection Successful."
                : "Connection Failed. Check RPM / Activation Hostname and Port information.";
        }
        showActivationMessage(false, message);
    }

    /**
     * Read values from the license server configuration and sets the params 
     * from the values collected.
     * 
     * @param isInitializing True if the method is called during Device Model init. False otherwise.
     */
    void readServerSettings(boolean isInitializing)
    {
        ActivationUtils activationUtils = ActivationUtils.getInstance();
        if (!activationUtils.isInitialized())
        {
            return;
        }

        ILicenseServerConfiguration licenseServerConfiguration = activationUtils.getLicenseServerConfiguration();
        if (licenseServerConfiguration == null)
        {
            return;
        }

        // The configuration is re-read before fetching the server so the params show the stored
        // values.
        licenseServerConfiguration.readLicenseServerConfiguration();
        LicenseServer licenseServer = licenseServerConfiguration.getLicenseServer();
        if (licenseServer == null)
        {
            return;
        }

        Param<?> serverTypeParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + SERVER_TYPE);
        Param<?> hostNameParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HOSTNAME);
        Param<?> portParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + PORT);
        Param<?> httpsConnectionParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HTTPS_CONNECTION);
        final UpdateType updateType = DashBoardDeviceUtils.getUpdateType(isInitializing);

        try 
        {
            if (serverTypeParam != null)
            {
                serverTypeParam.setValue(dashBoardSystemDevice, licenseServer.isRPMServer(),
                    updateType);
            }
            if (hostNameParam != null)
            {
                hostNameParam.setValue(dashBoardSystemDevice, licenseServer.getHostname(),
                    updateType);
            }
            if (portParam != null)
            {
                portParam.setValue(dashBoardSystemDevice, licenseServer.getPort(),
                    updateType);
            }
            if (httpsConnectionParam != null)
            {
                httpsConnectionParam.setValue(dashBoardSystemDevice, licenseServer.isUseHttps(),
                    updateType);
            }
        }
        catch (ParameterEncodingException exception)
        {
            // The user sees a "read" failure while the log records the set that actually failed.
            final String message = "Failed to read Licensing server configurations.";
            logger.error("Failed to set Licensing server configuration.", exception);
            showActivationMessage(false, message);
        }
    }

    /**
     * Use the selected server type to update the provided values as defaults
     * 
     * @param isRPM Use RPM values if true, default cloud activation values if false
     */
    private void setDefaultServerValues(boolean isRPM)
    {

        Param<?> hostNameParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HOSTNAME);
        Param<?> portParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + PORT);
        Param<?> httpsConnectionParam = dashBoardSystemDevice.locateParam(LICENSING_ACTIVATION_SETTINGS_PARAM_PREFIX + HTTPS_CONNECTION);

        final UpdateType updateType = DashBoardDeviceUtils.getUpdateType(false);

        try 
        {
            if (hostNameParam != null)
            {
                // RPM clears the hostname and uses port 80 without HTTPS; cloud activation uses
                // its fixed host on port 443 with HTTPS.
                hostNameParam.setValue(dashBoardSystemDevice, isRPM ? "" : "activation.tallarix.cloud", updateType);
            }
            if (portParam != null)
            {
                portParam.setValue(dashBoardSystemDevice, isRPM ? 80 : 443, updateType);
            }
            if (httpsConnectionParam != null)
            {
                httpsConnectionParam.setValue(dashBoardSystemDevice, !isRPM, updateType);
            }
        }
        catch (ParameterEncodingException exception)
        {
            logger.error("Failed to set Licensing server configuration.", exception);
        }
    }
}
