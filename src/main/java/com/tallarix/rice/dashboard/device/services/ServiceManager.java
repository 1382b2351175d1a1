/*
 * Scans the dashboard system's service panel directory and loads each panel in case-insensitive
 * name order. A panel is either a ".grid" file or a folder that holds a grid file named after
 * itself, and each loaded panel gets a numbered slot starting at 1. Each panel finds the device
 * its context refers to and checks again after every rebuild. When that device changes, the panel
 * unshares its slot, shares the new device on the proxy server under the same slot, and lists the
 * panel under a "Service Panels" tree node. All three setters must run before activate, because
 * loading uses the dashboard system, the tree manager and the proxy server.
 */
package com.tallarix.rice.dashboard.device.services;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.IEditableStateProvider;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.sharecentre.IGearProxyServer;
import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.SortedTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.generic.swing.GenericSwingTreeObject;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ServiceManager {
    private static Logger log = LoggerFactory.getLogger(ServiceManager.class);
    private static final String SERVICE_PANEL = "Service Panel";
    private static final String GRID_EXT = ".grid";
    private static final String OPENGEAR = "opengear"; //$NON-NLS-1$
    private static final String DISPLAY_OPTIONS = "Display Options";
    private ProductTreeManager productTreeManager;
    private IGearProxyServer proxyServer;
    private IDashBoardSystem dbSystem;
    /**
     * One matcher, shared by every panel, maps panel contexts to devices.
     */
    private DeviceContextMatcher matcher = new DeviceContextMatcher();
    /**
     * Stays false while the "Services" tree root is missing, so each later panel load tries again
     * to attach serviceRoot.
     */
    private boolean added = false;
    /**
     * Holds one tree object for each panel that currently shares an initialized device.
     */
    private TreeParent serviceRoot = new SortedTreeParent() {
        @Override
        public String getDisplayName() {
            return "Service Panels";
        }
    };

    public void setProductTreeManager(ProductTreeManager ptm) {
        this.productTreeManager = ptm;
    }

    public void setProxyServer(IGearProxyServer proxyServer) {
        this.proxyServer = proxyServer;
    }

    public void setDashBoardSystem(IDashBoardSystem system) {
        this.dbSystem = system;
    }

    /**
     * Does nothing if the root is unset, missing or not a directory.
     */
    public void activate() {
            File servicePanelRoot = dbSystem.getServicePanelRoot();
            if (servicePanelRoot != null && servicePanelRoot.exists() && servicePanelRoot.isDirectory()) {
                File[] services = servicePanelRoot.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // A directory is accepted only when it holds a grid file with its own
                        // name, for example "pump/pump.grid".
                        if (pathname.isDirectory()) {
                            File gridFile = new File(pathname, pathname.getName() + GRID_EXT);
                            return gridFile.exists();
                        }
                        return pathname.getName().endsWith(GRID_EXT);
                    }
                });
                // The listing is null when the root cannot be read.
                if (services == null)
                    return;
                // The sort key is a directory's name, or a file's name without its extension, so
                // directory "Alpha" sorts before file "beta.grid".
                Arrays.sort(services, new Comparator<File>() {
                    private String removeExtension(File file) {
                        if (file.isDirectory())
                            return file.getName();

                        // Files reach here only through the filter, so their names end in ".grid"
                        // and always contain a dot.
                        return file.getName().substring(0, file.getName().lastIndexOf('.'));
                    }

                    @Override
                    public int compare(File o1, File o2) {
                        return removeExtension(o1).compareToIgnoreCase(removeExtension(o2));
                    }
                });

                addServices(services);
            }
    }

    private void addServices(File[] services) {
        // Slots count only files that still exist when they are reached. A file that has vanished,
        // or one whose loading throws, is skipped without using up a slot number.
        int slot = 1;
        for (File f : services) {
            try {
                String filePath = f.getAbsolutePath();
                if (f.exists()) {
                    addService(f, slot);
                    slot++;
                } else {
                    log.warn(String.format("Service panel file does not exist at [%s]", filePath));
                }
            } catch (SAXException | IOException | ParserConfigurationException e) {
                log.error(e.getMessage());
            }
        }
    }

    private ServicePanel addService(File f, int slot) throws SAXException, IOException, ParserConfigurationException {
        if (f.isDirectory()) {
            // A directory is replaced by the grid file inside it that carries the directory's
            // name.
            f = new File(f, f.getName() + GRID_EXT);
        }
        // If that grid file disappeared after listing, the returned panel has no grid, so it
        // shares nothing, yet addServices still counts its slot.
        if (!f.exists())
            return new ServicePanel(null, slot);

        GridPanel gp = new GridPanel(f);
        ServicePanel panel = new ServicePanel(gp, slot);

        // serviceRoot is attached under "Services" at most once, and only after a grid has loaded
        // successfully.
        if (!added) {
            TreeParent serviceParent = productTreeManager.getProductTreeRoot("Services"); //$NON-NLS-1$
            if (serviceParent != null) {
                added = true;
                serviceParent.addChild(serviceRoot);
            }
        }

        return panel;
    }

    public void deactivate() {
    }

    /**
     * Adapts a grid panel for the tree. Name, rebuild, edit lock and embedding are all delegated
     * to the grid, with "Service Panel" used as the name when there is no grid.
     */
    private class PanelWrapper extends JPanel implements IEditableStateProvider, IReloadableContainer, IMustBeClosed {
        private GridPanel gp;

        public PanelWrapper(GridPanel gp) {
            this.gp = gp;
            setLayout(new BorderLayout());
            add(gp, BorderLayout.CENTER);
        }

        @Override
        public String getName() {
            if (gp == null)
                return SERVICE_PANEL;
            return gp.getName();
        }

        @Override
        public Object getParentObject() {
            return null;
        }

        @Override
        public boolean rebuild(RebuildEvent evt) throws OGLMLException {
            return gp.rebuild(evt);
        }

        @Override
        public boolean isEditLocked() {
            return gp.isEditLocked();
        }

        @Override
        public boolean isEmbedded() {
            return gp.isEmbedded();
        }

        @Override
        public void setEmbedded(boolean embedded) {
            gp.setEmbedded(embedded);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Binds one grid panel to one proxy slot and tracks the device it currently shares and its
     * tree entry.
     */
    private class ServicePanel {
        private GridPanel panel;
        private int slot;
        private Device device;
        private GenericSwingTreeObject treeObj;

        public ServicePanel(GridPanel panel, int slot) {
            this.panel = panel;
            this.slot = slot;

            // A missing grid file gives no panel, so there is no device to match or share.
            if (panel == null)
                return;

            // Each rebuild of the grid can change its context, so the device is looked up again
            // every time.
            panel.addRebuildListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    checkDevice();
                }
            });

            checkDevice();
        }

        /**
         * Tries the panel context first. Failing that, it uses the first "opengear" product root,
         * but prefers a root whose parent is this context: with roots [nested A, direct child B],
         * B's device wins.
         */
        public void checkDevice() {
            IStyledElementContext<?> panelContext = panel.getContext();
            Device d = matcher.getDevice(panelContext);
            if (d == null && panelContext != null) {
                IProductRootContext[] roots = panelContext.getProductRoots(OPENGEAR);
                if (roots != null && roots.length > 0) {
                    d = matcher.getDevice(roots[0]);

                    // prefer a device that is a direct child of this context.
                    for (IProductRootContext<?> root : roots) {
                        if (root.getParentContext() == panelContext) {
                            d = matcher.getDevice(root);
                            break;
                        }

                    }
                }
            }

            // Identity comparison, so rebuilds that resolve to the same device do not reshare the
            // slot.
            if (d != device) {
                replaceSharedDevice(d);
            }
        }

        /**
         * Records the new device even when nothing gets shared. For a null or uninitialized
         * device, the slot stays unshared and the panel stays out of the tree until a different
         * device is found.
         */
        public void replaceSharedDevice(Device newDevice) {
            device = newDevice;

            // The slot is cleared before anything else, so the old device stops being shared even
            // if the new one cannot be.
            proxyServer.unshareDevice(slot);

            if (treeObj != null) {
                serviceRoot.removeChild(treeObj);
                treeObj = null;
            }

            if (newDevice != null && newDevice.isInitialized()) {
                // A product name parameter, named after the panel, is created only when the device
                // has no value for it.
                if (newDevice.getParamValue(OIDUtils.getFrom(261), 0, null) == null) {
                    // product name
                    new ParamString(newDevice, "Product Name", OIDUtils.getFrom(261), 0, //$NON-NLS-1$
                                                                     7,
                                                                     100, new String[] {panel.getName()}, 0, 0);
                }
                
                /*
                 * check for service panel parameters.
                 */
                Object param = newDevice.getParam(OIDUtils.getFrom(65291));
                // An existing display options parameter is reused, and a new one is created only
                // if the device lacks it.
                if (param == null) {
                    // display options
                    param = new ParamInt(newDevice, DISPLAY_OPTIONS, OIDUtils.getFrom(65291), 0, 12, 100, new Number[] {0,0}, 0);
                }
                
                // Sets value 1 at index 0 as a report. An encoding failure is logged and sharing
                // still goes ahead.
                try {
                    ((Param) param).setValue(newDevice, 1, 0, Param.UpdateType.Report);
                } catch (ParameterEncodingException e) {
                    log.error(e.getMessage());
                }

                // Sharing happens only after the parameters above are in place on the device.
                proxyServer.shareDevice(slot, newDevice);

                // The tree entry wraps the grid and is removed again at the next device change.
                treeObj = new GenericSwingTreeObject(new PanelWrapper(panel));
                serviceRoot.addChild(treeObj);
            }
        }
    }
}
