// Stand-in for the DashBoard host's product tree: the root of the connected devices and the
// other named roots (such as "Services").
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductTreeManager {
	private static final Logger log = LoggerFactory.getLogger(ProductTreeManager.class);
	private final TreeParent root = new TreeParent("Devices");
	private final Map<String, TreeParent> roots = new ConcurrentHashMap<>();
	private final AtomicInteger networkRefreshes = new AtomicInteger();

	public TreeParent getProductTreeRoot() {
		return root;
	}

	public TreeParent getProductTreeRoot(String name) {
		return roots.get(name);
	}

	public void addProductTreeRoot(TreeParent namedRoot) {
		roots.put(namedRoot.getDisplayName(), namedRoot);
	}

	/**
	 * Asks the tree to look for devices on the network again; no discovery runs here.
	 */
	public void refreshFromNetwork() {
		log.info("Product tree refresh from the network requested");
		networkRefreshes.incrementAndGet();
	}

	public int getNetworkRefreshCount() {
		return networkRefreshes.get();
	}

	/**
	 * @return the node, among these and their descendants, with this node-id or primary identifier
	 */
	public TreeObject findInTree(TreeObject[] objects, String nodeId) {
		if (objects == null || nodeId == null) {
			return null;
		}
		for (TreeObject o : objects) {
			ConnectionSettings settings = o instanceof IConnectableTreeObject ? ((IConnectableTreeObject) o).getConnectionSettings() : null;
			if ((settings != null && nodeId.equals(settings.getSetting("node-id")))
					|| (o instanceof IIdentifiableObject && nodeId.equals(((IIdentifiableObject) o).getPrimaryIdentifier()))) {
				return o;
			}
			TreeObject found = o instanceof TreeParent ? findInTree(((TreeParent) o).getChildren(), nodeId) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
