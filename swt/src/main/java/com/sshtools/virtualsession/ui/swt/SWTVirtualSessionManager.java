package com.sshtools.virtualsession.ui.swt;

import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.AbstractVirtualSessionManager;
import com.sshtools.virtualsession.VirtualSession;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Holds each session in a tab of a {@link CTabFolder}. A session makes its own tab in the folder
 * ({@link #getTabs()}) and then adds itself; the tab shows the session title, selecting the tab
 * selects the session, and closing it disconnects and removes the session.
 */
public class SWTVirtualSessionManager extends AbstractVirtualSessionManager {

	private final CTabFolder tabs;

	public SWTVirtualSessionManager(Composite parent, int style) {
		tabs = new CTabFolder(parent, style);
		tabs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSelectedVirtualSession((VirtualSession) e.item.getData());
			}
		});
		tabs.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void close(CTabFolderEvent event) {
				var session = (VirtualSession) event.item.getData();
				if (session.isConnected())
					session.disconnect(true, null);
				removeVirtualSession(session);
			}
		});
	}

	/**
	 * The tab folder sessions put their tabs in.
	 *
	 * @return tab folder
	 */
	public CTabFolder getTabs() {
		return tabs;
	}

	@Override
	public void addVirtualSession(VirtualSession session) {
		// The session's tab is the one it made last.
		var item = tabs.getItem(tabs.getItemCount() - 1);
		item.setData(session);
		session.addVirtualSessionListener(new VirtualTerminalAdapter() {
			@Override
			public void titleChanged(VirtualSession s, String title) {
				tabs.getDisplay().asyncExec(() -> {
					if (!item.isDisposed())
						item.setText(title);
				});
			}
		});
		super.addVirtualSession(session);
		tabs.setSelection(item);
		setSelectedVirtualSession(session);
	}

	@Override
	public void removeVirtualSession(VirtualSession session) {
		for (CTabItem item : tabs.getItems()) {
			if (item.getData() == session) {
				var control = item.getControl();
				tabs.getDisplay().asyncExec(() -> {
					// A closed tab is already gone; the session's controls go with it.
					if (!item.isDisposed())
						item.dispose();
					if (control != null && !control.isDisposed())
						control.dispose();
				});
			}
		}
		super.removeVirtualSession(session);
	}
}
