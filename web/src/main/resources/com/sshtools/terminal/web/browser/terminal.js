/* Shared by the terminal pages: sizes, keys and addresses. */

/* Columns and rows of monospace text that fit into an element */
function termSize(el) {
	const probe = document.createElement('span');
	probe.style.cssText = 'position:absolute;visibility:hidden;white-space:pre;font:inherit';
	probe.textContent = 'W'.repeat(100);
	el.appendChild(probe);
	const r = probe.getBoundingClientRect();
	el.removeChild(probe);
	return { cols: Math.max(1, Math.floor(el.clientWidth / (r.width / 100))), rows: Math.max(1, Math.floor(el.clientHeight / r.height)) };
}

const KEYS = { Enter: 'ENTER', Backspace: 'BACK_SPACE', Tab: 'TAB', Escape: 'ESCAPE', Delete: 'DELETE', Insert: 'INSERT',
	Home: 'HOME', End: 'END', PageUp: 'PAGE_UP', PageDown: 'PAGE_DOWN', ArrowUp: 'UP', ArrowDown: 'DOWN',
	ArrowLeft: 'LEFT', ArrowRight: 'RIGHT' };

/* A key event as {key (a VDUKeyEvent name or ''), chars, mods}, or null for a lone modifier key */
function keyOf(e) {
	const mods = (e.shiftKey ? 1 : 0) | (e.altKey ? 2 : 0) | (e.ctrlKey ? 4 : 0) | (e.metaKey ? 32 : 0);
	const key = KEYS[e.key] || (/^F([1-9]|1[0-2])$/.test(e.key) ? e.key : '');
	let chars = '';
	if (!key) {
		if ([...e.key].length != 1)
			return null;
		chars = e.key;
		const c = e.key.toUpperCase().charCodeAt(0);
		if (e.ctrlKey && !e.altKey && c >= 64 && c < 96)
			chars = String.fromCharCode(c & 31);
	}
	return { key: key, chars: chars, mods: mods };
}

/* WebSocket address of a path beside this page */
function wsUrl(path) {
	return (location.protocol == 'https:' ? 'wss://' : 'ws://') + location.host + location.pathname.replace(/[^/]*$/, '') + path;
}
