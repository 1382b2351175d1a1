package com.tallarix.rice.dashboard.device;

import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboardsuite.system.AbstractDashBoardSystem;
import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;
import com.tallarix.rice.dashboardsuite.system.xmljaxb.beans.ActionType;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.navigator.tree.DirectoryTreeObject;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link IDashBoardSystem} implementation used to contain and
 * control the application.
 */
public class DashBoardSystem extends AbstractDashBoardSystem {

	private static Logger log = LoggerFactory.getLogger(DashBoardSystem.class);
	private Collection<File> folders;
	private DashBoardSystemDevice sd;
	private int timeout;
	private IDashBoardSystem.ISystemTimeOutListener timeoutListener;

	/**
	 * Default constructor.
	 */
	public DashBoardSystem() {
	}
	
	
	
	public DashBoardSystem(DashBoardSystemDevice sd) {
		this.sd = sd;
	}



	public void refreshDashBoardSystemDevice() {
		if(sd != null) {
			sd.refreshUI();
		}
		
	}
	
	public String getDeviceHardwareId() {
		if(sd != null) {
			return sd.getHardwareIdentifier();
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Override to return OGJSON host:port.
	 */
	@Override
	protected String getDefaultResponse(ActionType.ACTION_ID id) {
		switch (id) {
		case DEVICE_ID:
			return new StringBuilder(String.valueOf(getIP())).append(":").append(Integer.toString(JsonShareServer.getInstance().getPort())).toString();
		default:
			return super.getDefaultResponse(id);
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Override to also add the custom panel root 
	 * folder to the {@link #folders} collection.
	 */
	@Override
	protected void init() {
		super.init();
		
		// if custom panel root directory set, add it to the 
		// collection of folders, and set the "filesystem.root"
		// system property
		
		File f = getCustomPanelRoot();
		if(f != null) {
			if(!f.exists()) {
				// make the directory
				f.mkdirs();
			}
			// The absolute path is used so the property does not depend on the working directory.
			System.setProperty("filesystem.root", f.getAbsolutePath());
			// Goes through addFolder, so if the "File Navigator" tree is not built yet the folder
			// is queued and retried.
			addFolder(f);
		}
	}

	public void addFolder(final File file) {
		// first check to see if the tree is initialized
		TreeObject tree = getTreeRootByName("File Navigator");
		if(tree != null) {
			// tree is initialized, if it is a DirectoryTreeObject, add a
			// directory to it, recursively, and notify its listeners
			if(tree instanceof DirectoryTreeObject) {
				((DirectoryTreeObject) tree).addDirectory(null, file, true, true);
			}
		} else {
			// we need to wait for the initialization to finish
			synchronized (this) {
				if(folders == null) {
					folders = new LinkedHashSet<File>();
				}
				
				// A duplicate pending file returns false here, so only one retry is ever scheduled
				// per queued file.
				if(folders.add(file)) {
					// the call above suceeded so we try again later
					scheduleWork(new Runnable() {
						
						
						/**
						 * {@inheritDoc}
						 */
						@Override
						public void run() {
							boolean result = false;
							synchronized (DashBoardSystem.this) {
								// this will return true if the DirectoryTree met the async
								// call above; in which case we reattempt adding it (recursively)
								result = folders.remove(file);
							}
							if(result) {
								// If the tree is still missing, this re-queues the file and
								// schedules another attempt one second later.
								addFolder(file);
							}
							
						}
					}, 1000);
				}
			}
		}
		
	}
	
	public boolean removeFolder(final File file) {
		final TreeObject tree = getTreeRootByName("File Navigator");
		if(tree != null) {
			final TreeObject root = tree.getRoot();
			// tree is initialized, if it is a DirectoryTreeObject, remove a
			// directory from it, recursively, and notify its listeners
			if(root instanceof DirectoryTreeObject) {
				TreeObject toRemove = ((DirectoryTreeObject) root).getChildByFile(file);
				// A child whose parent is the root itself is not removed here and falls through to
				// returning false.
				if ((toRemove != null) && root != toRemove.getParent()) {
					return ((DirectoryTreeObject) root).removeChild(toRemove, true);
				} 
			}
		} 
		
		// Also drops any pending retry, so a folder removed before the tree exists is never added.
		synchronized (this) {
			if(folders != null) {
				folders.remove(file);
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTimeout(int timeValue) {
		// An unchanged value returns early so the listener is only told about real changes.
		if(this.timeout == timeValue) {
			return;
		}
		this.timeout = timeValue;
		if(this.timeoutListener != null) {
			this.timeoutListener.timeoutChanged(timeValue);
		}
	}
	

	
	/**
	 * Sets the timeout listener and indicates to the {@link DashBoardSystemDevice}
	 * that timeout parameter value has changed visibility.
	 */
	public void setTimeoutListener(IDashBoardSystem.ISystemTimeOutListener listener) {
		this.timeoutListener = listener;
		// Requires the device passed to the constructor; the default constructor leaves it null.
		this.sd.setTimeoutVisible(listener != null);
	}
	
	public void initTimeout(int timeValue) {
		try {
				// Encoding failures are only logged, so the caller gets no signal that the value
				// was not set.
				this.sd.initTimeout(timeValue);
		} catch (ParameterEncodingException e) {
			log.error("initTimeout: {}", e.getMessage());
		}
	}

	
	
	
}
