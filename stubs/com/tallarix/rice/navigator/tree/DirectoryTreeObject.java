// Stand-in for the DashBoard host's file navigator: the "File Navigator" root holds the folders
// added to it; a folder node lists its real files and folders (an empty folder shows one
// "empty" entry). A file's identifier is "FileNavigator," then its absolute path with each
// separator written as ","; a folder's identifier ends with ",".
package com.tallarix.rice.navigator.tree;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryTreeObject extends TreeParent implements IDisconnectableObject {
	public static final String FILE_NAVIGATOR = "File Navigator";
	private final File file;
	private volatile boolean connected;

	/**
	 * The "File Navigator" root.
	 */
	public DirectoryTreeObject() {
		super(FILE_NAVIGATOR);
		this.file = null;
		this.connected = true;
	}

	public DirectoryTreeObject(File file) {
		super(file.getName());
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getFileIdentifierFor(File f) {
		String id = "FileNavigator," + f.getAbsolutePath().replace(File.separatorChar, ',');
		return f.isDirectory() ? id + "," : id;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void connect() {
		connected = true;
	}

	public void connect(boolean blocking) {
		connect();
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	/**
	 * @return the root's folders, or a folder's files and folders as they are on disk
	 */
	public TreeObject[] getChildren(boolean blocking) {
		if (file == null) {
			return getChildren();
		}
		File[] files = file.listFiles();
		if (files == null) {
			return new TreeObject[0];
		}
		Arrays.sort(files);
		List<TreeObject> children = new ArrayList<>();
		for (File f : files) {
			DirectoryTreeObject child = new DirectoryTreeObject(f);
			child.setParent(this);
			children.add(child);
		}
		if (children.isEmpty() && file.isDirectory()) {
			children.add(new TreeObject("empty"));
		}
		return children.toArray(new TreeObject[0]);
	}

	public void addDirectory(TreeParent parent, File directory, boolean recursive, boolean notify) {
		if (getChildByFile(directory) == null) {
			(parent != null ? parent : this).addChild(new DirectoryTreeObject(directory));
		}
	}

	public TreeObject getChildByFile(File f) {
		for (TreeObject child : getChildren()) {
			if (child instanceof DirectoryTreeObject && f.equals(((DirectoryTreeObject) child).getFile())) {
				return child;
			}
		}
		return null;
	}

	public boolean removeChild(TreeObject child, boolean notify) {
		TreeParent parent = child.getParent();
		return parent != null && parent.removeChild(child);
	}
}
