// Stand-in for the DashBoard host's panel renderer: a panel that loads a .grid XML file, takes its name from it and exposes its context; it draws nothing.
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.IEditableStateProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A panel loaded from a <code>.grid</code> XML file. The root element's <code>name</code>
 * attribute gives the panel's name (the file name without ".grid" when absent) and its
 * <code>device</code> attribute names the device the panel is for. Nothing is shown or painted,
 * so it works without a display.
 */
public class GridPanel extends JPanel implements IEditableStateProvider {
	private static final long serialVersionUID = 1L;
	private static final String GRID_EXT = ".grid";

	private final File file;
	private final List<ChangeListener> rebuildListeners = new CopyOnWriteArrayList<>();
	private transient GridContext context;
	private boolean embedded;

	/**
	 * Loads the panel from a grid file.
	 *
	 * @param file the .grid file
	 * @throws SAXException if the file is not well-formed XML
	 * @throws IOException if the file cannot be read
	 * @throws ParserConfigurationException if no XML parser can be made
	 */
	public GridPanel(File file) throws SAXException, IOException, ParserConfigurationException {
		this.file = file;
		load();
	}

	private void load() throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Reports fatal errors by throwing, without printing them to stderr.
		builder.setErrorHandler(new DefaultHandler());
		Document doc = builder.parse(file);
		Element root = doc.getDocumentElement();

		String name = root.getAttribute("name");
		if (name.isEmpty()) {
			name = file.getName();
			if (name.endsWith(GRID_EXT))
				name = name.substring(0, name.length() - GRID_EXT.length());
		}
		setName(name);
		context = new GridContext(root);
	}

	/**
	 * @return the context of the panel's root element
	 */
	public IStyledElementContext<?> getContext() {
		return context;
	}

	/**
	 * Reloads the file and tells the rebuild listeners.
	 *
	 * @param evt the event that asked for the rebuild
	 * @return <code>true</code> once the file is reloaded
	 * @throws OGLMLException if the file can no longer be read or parsed
	 */
	public boolean rebuild(RebuildEvent evt) throws OGLMLException {
		try {
			load();
		} catch (SAXException | IOException | ParserConfigurationException e) {
			OGLMLException ex = new OGLMLException("Could not rebuild " + file + ": " + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
		ChangeEvent change = new ChangeEvent(this);
		for (ChangeListener l : rebuildListeners) {
			l.stateChanged(change);
		}
		return true;
	}

	/**
	 * @param listener told after each rebuild
	 */
	public void addRebuildListener(ChangeListener listener) {
		rebuildListeners.add(listener);
	}

	@Override
	public boolean isEditLocked() {
		return false;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/**
	 * The context of a grid file's root element.
	 */
	public static class GridContext implements IStyledElementContext<Element> {
		private final String deviceName;

		/**
		 * @param root the root element of the grid file
		 */
		public GridContext(Element root) {
			deviceName = root.hasAttribute("device") ? root.getAttribute("device") : null;
		}

		/**
		 * @return the device named by the root element's "device" attribute, or <code>null</code>
		 */
		public String getDeviceName() {
			return deviceName;
		}

		/**
		 * A plain grid file holds no product roots.
		 */
		@SuppressWarnings("rawtypes")
		@Override
		public IProductRootContext[] getProductRoots(String type) {
			return new IProductRootContext[0];
		}
	}
}
