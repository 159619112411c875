'use strict';
// The page: plain lists and forms over the app's /api routes. JSON names are the ones the app
// uses, blank ones ("") included.

const HP = new URLSearchParams(location.hash.slice(1));
const TOKEN = HP.get('token') || '';
const PLATFORM = HP.get('platform') === 'tv' ? 'tv' : 'phone';
document.documentElement.classList.add(PLATFORM);

const S = { settings: {}, sources: [], refresh: {}, player: {}, cast: {}, cloud: {}, update: {}, mv: {},
  picks: [], zap: [], zapAt: -1, stack: [], version: '', dataDir: '', rs: null, rt: null };
const SCREENS = {}, AFTER = {}, LEAVE = {};
let gen = 0, cur = '', npKey = '', trKey = '';

const $ = id => document.getElementById(id);
const now = () => Math.floor(Date.now() / 1000);

// ---- building blocks ----

function h(tag, a, ...kids) {
  const e = document.createElement(tag);
  for (const k in a || {}) {
    const v = a[k];
    if (v == null || v === false) continue;
    if (k === 'menu') e._menu = v;
    else if (k.startsWith('on') || k === 'value' || k === 'checked') e[k] = v;
    else e.setAttribute(k, v === true ? '' : v);
  }
  return add(e, kids);
}
function add(e, kids) {
  for (const c of [kids].flat(9)) if (c != null && c !== false && c !== '') e.append(c instanceof Node ? c : String(c));
  return e;
}
function act(fn) {
  return async ev => { try { await fn(ev); } catch (e) { say(e.message, true); } };
}
const btn = (label, fn, menu, cls) => h('button', { type: 'button', class: cls, menu, onclick: act(fn) }, label);
const big = (label, fn, menu) => btn(label, fn, menu, 'grow');
const menuBtn = menu => h('button', { type: 'button', menu, onclick: ev => openMenu(ev.currentTarget) }, '⋯');
// Destructive buttons ask once more before acting.
function sure(label, fn) {
  const b = btn(label, async () => {
    if (!b._armed) { b._armed = true; b.textContent = 'Press again: ' + label; return; }
    await fn();
  });
  b.onblur = () => { b._armed = false; b.textContent = label; };
  return b;
}
const row = (...k) => h('div', { class: 'row' }, ...k);
const P = (...k) => h('p', null, ...k);
const dim = (...k) => h('p', { class: 'dim' }, ...k);
const sec = (title, ...k) => h('section', null, h('h2', null, title), ...k);
const kv = o => h('ul', { class: 'kv' }, Object.keys(o || {}).filter(k => o[k] !== null && typeof o[k] !== 'object')
  .map(k => h('li', null, k + ': ' + o[k])));
const when = s => s ? new Date(s * 1000).toLocaleString([], { hour12: !S.settings.clock24h }) : '';
const mb = b => ((b || 0) / 1048576).toFixed(1) + ' MB';
function clock(s) {
  s = Math.max(0, Math.floor(s || 0));
  const hh = Math.floor(s / 3600), mm = Math.floor(s / 60) % 60;
  return (hh ? hh + ':' + String(mm).padStart(2, '0') : mm) + ':' + String(s % 60).padStart(2, '0');
}
const prog = x => (x[''] ?? '') + (x.sub ? ' – ' + x.sub : '');

function inp(k, label, v, type) {
  if (typeof v === 'boolean') return h('label', { class: 'f c' }, h('input', { type: 'checkbox', 'data-k': k, checked: v }), ' ' + label);
  const n = typeof v === 'number' || type === 'number';
  return h('label', { class: 'f' }, label, h('input', { type: type === 'password' ? 'password' : 'text', 'data-k': k,
    'data-n': n ? '1' : null, inputmode: n ? 'decimal' : null, value: v == null ? '' : String(v) }));
}
function vals(root) {
  const o = {};
  for (const i of root.querySelectorAll('input[data-k]'))
    o[i.dataset.k] = i.type === 'checkbox' ? i.checked : i.dataset.n ? Number(i.value) || 0 : i.value;
  return o;
}
function say(text, bad) { const m = $('msg'); m.textContent = text || ''; m.className = bad ? 'bad' : ''; }

// ---- API ----

async function api(method, path, body) {
  const o = { method, headers: { 'X-Cydatro-Token': TOKEN } };
  if (body !== undefined) { o.headers['Content-Type'] = 'application/json'; o.body = JSON.stringify(body); }
  const r = await fetch('/api' + path, o);
  const t = await r.text();
  let j = t;
  try { j = JSON.parse(t); } catch (_) { /* plain text */ }
  if (!r.ok) throw new Error((j && j.error) || t || r.statusText);
  return j;
}
const qs = o => Object.keys(o).map(k => k + '=' + encodeURIComponent(o[k] ?? '')).join('&');
const quiet = p => p.catch(() => {});

// stay: play without opening the player screen (a preview).
async function play(req, stay) {
  await api('POST', '/player/play', req);
  // The last live channel is kept in a cookie, which outlives the API's port (new at every start).
  if (req.kind === 'live') document.cookie = 'lastLive=' + encodeURIComponent(JSON.stringify(req.id)) + '; max-age=31536000; path=/';
  if (!stay && cur !== 'player') go('player');
}
const fav = (kind, id, on) => api('POST', '/favorites', { kind, id, on }).then(r => say(r.ok ? 'Saved.' : 'Not found.'));
async function mark(kind, id, episodeIds, state) {
  const b = { kind, id, state };
  if (episodeIds) b.episodeIds = episodeIds;
  const r = await api('POST', '/history/mark', b);
  say(r.ok ? 'Saved.' : 'Not found.');
  show(true);
}
function pick(id, name) {
  if (S.picks.length >= 4) return say('Four channels are picked already.', true);
  S.picks.push({ id, name });
  say(`Added to multiview (${S.picks.length} of 4).`);
}
function zap(d) {
  if (!S.zap.length) return;
  S.zapAt = (S.zapAt + d + S.zap.length) % S.zap.length;
  return play({ kind: 'live', id: S.zap[S.zapAt].id });
}
const seek = (seconds, mode) => api('POST', '/player/seek', mode ? { seconds, mode } : { seconds });
const pause = value => api('POST', cur === 'multiview' ? '/multiview/pause' : '/player/pause', value == null ? {} : { value });

// ---- navigation ----

function go(s, a) { S.stack.push({ s, a: a || {} }); show(); }
function home() { S.stack = [{ s: 'home', a: {} }]; show(); }
function back() {
  if (closeMenu()) return true;
  if (document.body.classList.contains('full')) { full(false); return true; }
  if (S.stack.length > 1) { S.stack.pop(); show(); return true; }
  return false;
}
const FOC = 'button,input,textarea,select,a[href]';
const focusables = root => [...root.querySelectorAll(FOC)].filter(e => !e.disabled && e.getClientRects().length);
function focusEl(e) { if (e) { e.focus(); e.scrollIntoView({ block: 'nearest', inline: 'nearest' }); } }

// keep: redraw the same screen, keeping typed values and the focused position.
async function show(keep) {
  const top = S.stack[S.stack.length - 1], my = ++gen, m = $('main');
  const fi = keep ? focusables(m).indexOf(document.activeElement) : -1;
  const typed = keep ? [...m.querySelectorAll('input')].map(i => [i.value, i.checked]) : null;
  if (cur !== top.s && LEAVE[cur]) LEAVE[cur]();
  cur = top.s;
  let out;
  try { out = await SCREENS[top.s](top.a); } catch (e) { out = ['Could not load', P(e.message), btn('Try again', () => show())]; }
  if (my !== gen) return;
  document.documentElement.classList.toggle('vid', cur === 'player' || cur === 'multiview');
  $('title').textContent = out[0];
  m.replaceChildren();
  add(m, out.slice(1));
  if (typed) [...m.querySelectorAll('input')].forEach((i, n) => { if (typed[n]) { i.value = typed[n][0]; i.checked = typed[n][1]; } });
  const f = focusables(m);
  if (!$('menu').hidden) { /* the menu keeps focus */ } else if (fi >= 0 && f.length) f[Math.min(fi, f.length - 1)].focus();
  else if (!keep) focusEl(f[0] || $('homeB'));
  np();
  if (AFTER[cur]) AFTER[cur]();
}

// Arrow keys move to the nearest control in that direction.
function nav(dir) {
  const menu = $('menu'), els = focusables(menu.hidden ? document.body : menu), c = document.activeElement;
  if (!els.includes(c)) return focusEl(els[0]);
  const a = c.getBoundingClientRect(), ax = a.left + a.width / 2, ay = a.top + a.height / 2;
  const horiz = dir === 'ArrowLeft' || dir === 'ArrowRight', sign = dir === 'ArrowRight' || dir === 'ArrowDown' ? 1 : -1;
  let best = null, bs = Infinity;
  for (const e of els) {
    if (e === c) continue;
    const b = e.getBoundingClientRect(), bx = b.left + b.width / 2, by = b.top + b.height / 2;
    if ((horiz ? bx - ax : by - ay) * sign <= 0) continue;
    const gap = horiz ? (sign > 0 ? b.left - a.right : a.left - b.right) : (sign > 0 ? b.top - a.bottom : a.top - b.bottom);
    const cross = horiz ? Math.max(0, Math.max(a.top, b.top) - Math.min(a.bottom, b.bottom))
      : Math.max(0, Math.max(a.left, b.left) - Math.min(a.right, b.right));
    const sc = Math.max(gap, 0) + cross * 4 + Math.abs(horiz ? by - ay : bx - ax) * 0.05;
    if (sc < bs) { bs = sc; best = e; }
  }
  if (best) focusEl(best);
  else if (!horiz) scrollBy(0, sign * 200);
}

function openMenu(el) {
  el = el || document.activeElement;
  const items = el && el._menu;
  if (!items) return false;
  const m = $('menu');
  m.replaceChildren(h('h2', null, 'Options'));
  add(m, items.map(([label, fn]) => btn(label, () => { closeMenu(); return fn(); })));
  add(m, [btn('Close', closeMenu)]);
  m._from = el;
  m.hidden = false;
  focusEl(m.querySelector('button'));
  return true;
}
function closeMenu() {
  const m = $('menu');
  if (m.hidden) return false;
  m.hidden = true;
  if (m._from && m._from.isConnected) m._from.focus();
  return true;
}

// Called by the app: the remote's menu key or a held OK, the back key, and the OK hold signal.
window.cydatroKey = name => name === 'ContextMenu' ? openMenu() : false;
window.cydatroBack = () => back();
window.cydatroHold = (state, ms) => {
  const e = document.activeElement;
  if (e && e !== document.body) e.classList.toggle('hold', state === true);
};

const MEDIA = {
  MediaPlayPause: () => pause(null), MediaPlay: () => pause(false), MediaPause: () => pause(true),
  MediaStop: () => cur === 'multiview' ? api('POST', '/multiview/stop') : api('POST', '/player/stop'),
  MediaFastForward: () => seek(30), MediaRewind: () => seek(-30),
  MediaTrackNext: () => zap(1), ChannelUp: () => zap(1), MediaTrackPrevious: () => zap(-1), ChannelDown: () => zap(-1),
  i: () => { const i = $('pinfo'); if (i) i.hidden = !i.hidden; },
  s: () => nextSub(),
};
addEventListener('keydown', e => {
  const k = e.key, t = e.target || {};
  const typing = t.tagName === 'TEXTAREA' || (t.tagName === 'INPUT' && t.type !== 'checkbox');
  if (document.body.classList.contains('full') && !MEDIA[k]) { e.preventDefault(); full(false); return; }
  if (k.startsWith('Arrow')) {
    if (typing && ((k === 'ArrowLeft' && t.selectionStart > 0) || (k === 'ArrowRight' && t.selectionEnd < t.value.length))) return;
    e.preventDefault(); nav(k); return;
  }
  if (k === 'ContextMenu') { if (openMenu()) e.preventDefault(); return; }
  if (k === 'Escape' || k === 'GoBack' || k === 'BrowserBack') { if (back()) e.preventDefault(); return; }
  if (k === 'Enter' && t.type === 'checkbox') { e.preventDefault(); t.click(); return; }
  if (typing || !MEDIA[k]) return;
  e.preventDefault();
  act(MEDIA[k])();
});

// Now playing, shown in the top bar away from the player screen.
function np() {
  const i = S.player.item, key = i && cur !== 'player' ? i.title + '|' + S.player.status : '';
  if (key === npKey) return;
  npKey = key;
  const n = $('np');
  n.replaceChildren();
  if (key) add(n, [btn('▶ ' + i.title, () => go('player')), btn('Stop', () => api('POST', '/player/stop'))]);
}
function bar() {
  const r = S.refresh;
  $('bar').textContent = r.busy ? `Refreshing ${r.sourceName || ''}: ${r.phase || ''} ${r.message || ''}${r.queued ? ` (${r.queued} waiting)` : ''}` : '';
}

// ---- screens ----

SCREENS.home = () => {
  const items = [['Live TV', 'live', { kind: 'live' }], ['Search', 'search'], ['Movies', 'live', { kind: 'movie' }],
    ['Series', 'live', { kind: 'series' }], ['Continue watching', 'continue'], ['Reminders', 'reminders'],
    ['Recordings', 'recordings'], ['Multiview', 'multiview'], ['Playlists', 'sources'], ['Cast', 'cast'],
    ['Settings', 'settings'], ['Cloud sync', 'cloud'], ['Updates', 'update'], ['Phone set-up and typing', 'remote']];
  return ['CydaTro', h('div', { class: 'list' }, items.map(([l, s, a]) => btn(l, () => go(s, a)))),
    S.sources.length ? null : P('No playlists yet: open Playlists to add one.'), dim('Version ' + S.version)];
};

// Playlists
SCREENS.sources = async () => {
  const st = await api('GET', '/state');
  S.sources = st.sources; S.refresh = st.refresh; bar();
  const r = S.refresh;
  return ['Playlists',
    row(btn('Add Xtream', () => go('source', { kind: 'xtream' })), btn('Add M3U', () => go('source', { kind: '' })),
      btn('Add Stalker', () => go('source', { kind: 'stalker' })), btn('Show all playlists', () => active(null))),
    r.busy ? P(`Refreshing ${r.sourceName || ''}: ${r.phase || ''} ${r.message || ''} (${r.queued} waiting)`) : null,
    S.sources.length ? S.sources.map(s => h('div', { class: 'item' },
      P(`${s.name}${s.active ? ' (active)' : ''}${s.enabled ? '' : ' (off)'} · ${s.kind}`),
      dim(`${s.status || ''}${s.statusMessage ? ': ' + s.statusMessage : ''}${s.refreshedAt ? ' · playlist ' + when(s.refreshedAt) : ''}${s.epgRefreshedAt ? ' · guide ' + when(s.epgRefreshedAt) : ''}`),
      s.counts ? dim(Object.keys(s.counts).map(k => k + ' ' + s.counts[k]).join(' · ')) : null,
      row(btn('Use only this', () => active(s[''])), btn('Refresh', () => refresh(s[''], true)),
        btn('Refresh guide', () => refresh(s[''], false)), btn('Edit', () => go('source', { kind: s.kind, src: s })),
        sure('Delete', () => api('DELETE', '/sources/' + s['']).then(() => show(true)))))) : P('No playlists yet.')];
};
async function active(id) {
  S.sources = await api('PUT', '/active-playlist', { id });
  show(true);
}
async function refresh(id, playlist) {
  await api('POST', `/sources/${id}/refresh?` + qs({ playlist, epg: true }));
  say('Refresh started.');
}
SCREENS.source = a => {
  const s = a.src, k = a.kind;
  const f = h('div', null,
    inp('name', 'Name', s ? s.name : ''),
    inp('url', k === 'xtream' ? 'Server address' : k === 'stalker' ? 'Portal address' : 'Playlist address', s ? s.url : ''),
    k === 'xtream' ? [inp('username', 'Username', s ? s.username : ''),
      inp('password', s && s.hasPassword ? 'Password (blank keeps it)' : 'Password', '', 'password')] : null,
    k === 'stalker' ? inp('mac', 'MAC address', s ? s.username : '') : null,
    inp('', 'Guide (XMLTV) address', ''),
    inp('epgShift', 'Guide shift', s ? s.epgShift : 0, 'number'),
    inp('userAgent', 'User agent', s ? s.userAgent : ''),
    s ? inp('enabled', 'Enabled', !!s.enabled) : null);
  return [(s ? 'Edit ' : 'Add ') + (k === 'xtream' ? 'Xtream' : k === 'stalker' ? 'Stalker' : 'M3U'), f,
    row(btn(s ? 'Save' : 'Add', async () => {
      const b = vals(f);
      if (s) {
        for (const x in b) if (b[x] === '') delete b[x];
        await api('PUT', '/sources/' + s[''], b);
      } else {
        b.kind = k;
        say('Checking…');
        await api('POST', '/sources', b);
      }
      say('Saved.');
      back();
    }))];
};

// Live TV, movie and series groups
SCREENS.live = async a => {
  const kind = a.kind;
  const groups = await api('GET', kind === 'live' ? '/live/groups?hidden=true' : `/vod/${kind}/groups?hidden=true`);
  const real = groups.filter(g => /^\d+$/.test(g['']));
  return [kind === 'live' ? 'Live TV' : kind === 'movie' ? 'Movies' : 'Series',
    groups.map(g => {
      const id = g[''], own = real.includes(g);
      return row(big(`${g.name} (${g.count})${g.hidden ? ' · hidden' : ''}${g.source ? ' · ' + g.source : ''}`,
        () => kind === 'live' ? go('channels', { id, name: g.name }) : go('vodlist', { kind, id, name: g.name, sort: 'default' })),
        own && btn(g.hidden ? 'Show' : 'Hide', () => api('POST', '/groups/hidden', { id: Number(id), hidden: !g.hidden }).then(() => show(true))),
        own && btn('↑', () => reorder(kind, real, g, -1)), own && btn('↓', () => reorder(kind, real, g, 1)));
    }),
    real.length ? row(btn('Reset group order', () => api('PUT', '/groups/order', { kind, ids: [Number(real[0][''])], reset: true }).then(() => show(true)))) : null];
};
async function reorder(kind, real, g, d) {
  const same = real.filter(x => x.source === g.source), i = same.indexOf(g), j = i + d;
  if (j < 0 || j >= same.length) return;
  [same[i], same[j]] = [same[j], same[i]];
  await api('PUT', '/groups/order', { kind, ids: same.map(x => Number(x[''])), reset: false });
  show(true);
}

function chRow(id, c, list, i) {
  const menu = [['Favourite', () => fav('live', id, true)], ['Remove favourite', () => fav('live', id, false)],
    ['Other versions', () => go('versions', { id, name: c.name })], ['Guide', () => go('guide', { id, name: c.name })],
    ['Add to multiview', () => pick(id, c.name)]];
  const b = big(`${c.num ?? ''} ${c.name}${c.catchup ? ' · catch-up' : ''}`, () => {
    if (list) { S.zap = list; S.zapAt = i; }
    return play({ kind: 'live', id });
  }, menu);
  // previewOnFocus: on a TV, a row that keeps the focus for a second plays its channel here.
  b.onfocus = () => { if (PLATFORM === 'tv' && S.settings.previewOnFocus) b._t = setTimeout(act(() => play({ kind: 'live', id }, true)), 1000); };
  b.onblur = () => clearTimeout(b._t);
  return row(b, btn('Guide', () => go('guide', { id, name: c.name })), menuBtn(menu), h('span', { class: 'nn', 'data-id': String(id) }));
}
SCREENS.channels = async a => {
  const list = await api('GET', '/live/channels?' + qs({ group: a.id }));
  const zl = list.map(c => ({ id: c[''], name: c.name }));
  return [a.name, list.length ? list.map((c, i) => chRow(c[''], c, zl, i)) : P('No channels in this group.')];
};
AFTER.channels = () => quiet((async () => {
  const ids = [...document.querySelectorAll('.nn')].map(e => e.dataset.id).slice(0, 500);
  if (!ids.length) return;
  for (const r of await api('GET', '/epg/now?' + qs({ ids: ids.join(',') })))
    for (const el of document.querySelectorAll('.nn'))
      if (el.dataset.id === String(r[''])) el.textContent = [r.now && 'Now: ' + prog(r.now), r.next && 'Next: ' + prog(r.next)].filter(Boolean).join(' · ');
})());
SCREENS.versions = async a => {
  const list = await api('GET', '/live/versions?' + qs({ id: a.id }));
  return ['Versions of ' + a.name, list.map(v => chRow(v.id, { num: v.num, name: `${v.name}${v.quality ? ' · ' + v.quality : ''}${v.group ? ' · ' + v.group : ''}`, catchup: v.catchup }))];
};

// Guide of one channel: catch-up, reminders, recordings
SCREENS.guide = async a => {
  const t = now(), s = S.settings;
  const [g, nx] = await Promise.all([
    api('GET', '/epg?' + qs({ ids: a.id, from: t - (s.epgPastDays ?? 2) * 86400, to: t + (s.epgFutureDays ?? 3) * 86400 })),
    api('GET', '/epg/next?' + qs({ ids: a.id, after: t }))]);
  const list = g[String(a.id)] || [], up = nx[String(a.id)];
  return ['Guide: ' + a.name, row(btn('Play live', () => play({ kind: 'live', id: a.id })), btn('Reminders', () => go('reminders'))),
    up ? P('Next up: ' + prog(up)) : null,
    list.length ? list.map(p => h('div', { class: 'item' }, P(prog(p)), row(
      btn('Catch-up', () => play({ kind: 'catchup', id: a.id, start: p[''], end: p[''] })),
      btn('Remind me', () => api('POST', '/reminders', { channelId: a.id, start: p[''], stop: p[''], title: p[''], on: true }).then(() => say('Reminder set.'))),
      btn('Record', () => api('POST', '/recordings', { channelId: a.id, start: p[''], end: p[''], title: p[''] }).then(() => say('Recording booked.')))))) :
      P('No guide for this channel.')];
};
SCREENS.reminders = async () => {
  const list = await api('GET', '/reminders');
  return ['Reminders', list.length ? list.map(r => row(h('span', { class: 'grow' }, `${r.name}: ${r[''] ?? ''}`),
    btn('Remove', () => api('POST', '/reminders', { channelId: r[''], start: r[''], stop: r[''], title: r[''], on: false }).then(() => show(true))))) :
    P('No reminders. Set one from a channel\'s guide.')];
};

// While the page is open, each reminder whose start time has come is told once.
const told = new Set();
async function remind() {
  for (const r of await api('GET', '/reminders')) {
    const key = r.name + '|' + r[''];
    if (!(r[''] <= now()) || told.has(key)) continue;
    told.add(key);
    say(`Starting now on ${r.name}: ${r[''] ?? ''} `);
    $('msg').append(btn('Watch', () => play({ kind: 'live', id: r[''] })));
  }
}

// Search, also fed by the phone typing page
SCREENS.search = async a => {
  const box = h('input', { type: 'search', value: a.q || '', placeholder: 'Channels, programmes, movies, series' });
  const run = () => { a.q = box.value; show(); };
  box.onkeydown = e => { if (e.key === 'Enter') run(); };
  const res = (a.q || '').trim().length >= 2 ? await api('GET', '/search?' + qs({ q: a.q })) : null;
  return ['Search', row(box, btn('Search', run), btn('Type on a phone', () => go('remote'))), res ? [
    sec('Channels', res.channels.map(c => chRow(c[''], c))),
    sec('Programmes', res.programs.map(p => row(big(`${p.channel}: ${prog(p)}`, () => play({ kind: 'live', id: p.channelId })),
      btn('Guide', () => go('guide', { id: p.channelId, name: p.channel }))))),
    sec('Movies', res.movies.map(m => vodRow('movie', m))),
    sec('Series', res.series.map(m => vodRow('series', m)))] : null];
};

// Movies and series
function vodRow(kind, m) {
  const id = m[''];
  const menu = [['Favourite', () => fav(kind, id, true)], ['Remove favourite', () => fav(kind, id, false)]];
  return row(big(`${m.name}${m.year ? ' (' + m.year + ')' : ''}${m.rating ? ' · ★' + m.rating : ''}${m.progress ? ' · ' + Math.round(m.progress * 100) + '%' : ''}`,
    () => go('details', { kind, id }), menu), menuBtn(menu));
}
SCREENS.vodlist = async a => {
  const d = await api('GET', `/vod/${a.kind}?` + qs({ group: a.id, sort: a.sort, offset: 0, limit: a.limit || 100 }));
  return [a.name, row('Sort:', ['default', 'name', 'rating', 'year', 'added'].map(s => btn((a.sort === s ? '● ' : '') + s, () => { a.sort = s; show(); }))),
    dim(`${d.items.length} of ${d.total}`), d.items.map(m => vodRow(a.kind, m)),
    d.items.length < d.total ? btn('More', () => { a.limit = (a.limit || 100) + 100; show(true); }) : null];
};
SCREENS.details = async a => {
  const d = await api('GET', (a.kind === 'movie' ? '/movies/' : '/series/') + a.id);
  const head = [dim([d.year, d.genre, d.rating && '★' + d.rating, d.durationSecs && clock(d.durationSecs), d.category].filter(Boolean).join(' · ')),
    d.plot ? P(d.plot) : null, d.cast ? dim('Cast: ' + d.cast) : null, d.director ? dim('Director: ' + d.director) : null,
    row(btn('Favourite', () => fav(a.kind, a.id, true)), btn('Remove favourite', () => fav(a.kind, a.id, false)))];
  if (a.kind === 'movie') return [d.name, head, d.position > 0 ? P(`Watched ${clock(d.position)} of ${clock(d.duration)}`) : null,
    row(btn('Play', () => play({ kind: 'movie', id: a.id })), btn('Play from start', () => play({ kind: 'movie', id: a.id, position: 0 }))),
    row(btn('Mark watched', () => mark('movie', a.id, null, 'watched')), btn('Mark unwatched', () => mark('movie', a.id, null, 'unwatched')),
      btn('Clear progress', () => mark('movie', a.id, null, 'cleared')))];
  return [d.name, head, row(btn('Remove from history', () => mark('series', a.id, null, 'unwatched'))),
    (d.seasons || []).map(s => sec(s.name,
      row(btn('Mark season watched', () => mark('episode', a.id, s.episodes.map(e => e['']), 'watched')),
        btn('Mark season unwatched', () => mark('episode', a.id, s.episodes.map(e => e['']), 'unwatched'))),
      s.episodes.map(e => row(big(`${e.num}. ${e.title}${e.position > 0 ? ` · ${clock(e.position)} / ${clock(e.duration)}` : ''}${d.lastEpisode && e[''] === d.lastEpisode ? ' · last watched' : ''}`,
        () => play({ kind: 'episode', id: a.id, episodeId: e[''] })),
        btn('Watched', () => mark('episode', a.id, [e['']], 'watched')), btn('Unwatched', () => mark('episode', a.id, [e['']], 'unwatched'))))))];
};
SCREENS.continue = async () => {
  const list = await api('GET', '/continue');
  return ['Continue watching', list.length ? list.map(c => {
    const ep = c.kind === 'episode';
    const set = st => ep ? mark('episode', c.id, [c.episodeId], st) : mark(c.kind, c.id, null, st);
    return h('div', { class: 'item' },
      row(big(`${c.title}${c.subtitle ? ' — ' + c.subtitle : ''}${c.duration > 0 ? ` · ${clock(c.position)} / ${clock(c.duration)}` : ''}`,
        () => c.kind === 'movie' ? play({ kind: 'movie', id: c.id }) : ep ? play({ kind: 'episode', id: c.id, episodeId: c.episodeId }) : go('details', { kind: 'series', id: c.id })),
        btn('Details', () => go('details', { kind: c.kind === 'movie' ? 'movie' : 'series', id: c.id }))),
      row(c.kind !== 'series' && btn('Mark watched', () => set('watched')), btn('Remove', () => set('unwatched')),
        c.kind !== 'series' && btn('Clear progress', () => set('cleared'))));
  }) : P('Nothing to continue.')];
};

// Player
SCREENS.player = () => {
  quiet(api('POST', '/window/mode', { mode: 'player' }));
  const box = h('div', { id: 'vbox', onclick: () => full(!document.body.classList.contains('full')) });
  const pct = h('input', { type: 'text', inputmode: 'numeric', size: 4, placeholder: '%' });
  return ['Player', box, h('div', { class: 'ctl' },
    row(btn('Play/Pause', () => pause(null)), btn('Stop', () => api('POST', '/player/stop')), btn('−60 s', () => seek(-60)),
      btn('−10 s', () => seek(-10)), btn('+10 s', () => seek(10)), btn('+60 s', () => seek(60)), btn('Live', () => seek(0, 'live')),
      btn('Full screen', () => full(true))),
    row(btn('Volume −', () => api('POST', '/player/volume', { delta: -5 })), btn('Volume +', () => api('POST', '/player/volume', { delta: 5 })),
      btn('Mute', () => api('POST', '/player/volume', { mute: !S.player.muted })),
      btn('Audio −0.1 s', () => delay(-0.1)), btn('Audio +0.1 s', () => delay(0.1))),
    row('Aspect:', ['auto', '16:9', '4:3', 'fill', 'zoom'].map(m => btn(m, () => api('POST', '/player/aspect', { mode: m })))),
    row(pct, btn('Go to %', () => seek(Number(pct.value) || 0, 'percent')), btn('Channel −', () => zap(-1)), btn('Channel +', () => zap(1))),
    h('div', { id: 'ptracks' }), h('div', { id: 'pinfo' }))];
};
AFTER.player = () => { trKey = ''; updPlayer(); viewport(); };
LEAVE.player = () => { document.body.classList.remove('full'); quiet(api('POST', '/window/mode', {})); };
async function delay(d) {
  const r = await api('POST', '/player/audio-delay', { value: Math.round(((S.player.audioDelay || 0) + d) * 100) / 100 });
  say('Audio delay ' + r.audioDelay + ' s');
}
function full(on) {
  document.body.classList.toggle('full', on);
  if (cur === 'player') viewport();
}
function viewport() {
  const b = $('vbox');
  if (!b) return;
  const r = b.getBoundingClientRect();
  quiet(api('POST', '/player/viewport', { x: r.left, y: r.top, w: r.width, h: r.height, vw: innerWidth, vh: innerHeight, animate: 0 }));
}
function updPlayer() {
  const st = S.player, i = st.item || {}, info = $('pinfo');
  if (!info) return;
  info.replaceChildren(P(i.title ? `${i.title}${i.subtitle ? ' — ' + i.subtitle : ''}` : 'Nothing playing.'),
    P(`${st.status || ''}${st.paused ? ' (paused)' : ''} · ${clock(st.position)} / ${clock(st.duration)}`),
    st.error || st.message ? P(st.error || st.message) : null);
  add(info, [kv(st), st.cast ? kv(st.cast) : null]);
  const key = JSON.stringify([st.audio, st.subs]);
  if (key === trKey) return;
  trKey = key;
  const t = (type, x) => btn((x.selected ? '● ' : '') + (x.title || x.lang || x.id) + (x.codec ? ' ' + x.codec : ''),
    () => api('POST', '/player/track', { type, id: x.id }));
  $('ptracks').replaceChildren(row('Audio:', (st.audio || []).map(x => t('audio', x))),
    row('Subtitles:', btn('Off', () => api('POST', '/player/track', { type: 'sub', id: 0 })), (st.subs || []).map(x => t('sub', x))));
}
function nextSub() {
  const subs = S.player.subs || [], i = subs.findIndex(x => x.selected), n = subs[i + 1];
  return api('POST', '/player/track', { type: 'sub', id: n ? n.id : 0 });
}

// Recordings
SCREENS.recordings = async () => {
  const [list, sto] = await Promise.all([api('GET', '/recordings'), api('GET', '/recordings/storage')]);
  return ['Recordings',
    sec('Storage', P(`${sto.path} · ${mb(sto.free)} free of ${mb(sto.total)}`),
      row((sto.volumes || []).map(v => btn(`${v.current ? '● ' : ''}${v.label} (${mb(v.free)} free)`,
        () => api('POST', '/recordings/storage', { '': v[''] }).then(() => show(true)))))),
    sec('Kept and booked', list.length ? list.map(r => h('div', { class: 'item' }, P(`${r.name} — ${r.title}`),
      dim(`${r.state} · ${mb(r.size)} · ${clock(r.secs)}${r.note ? ' · ' + r.note : ''}`),
      row(btn('Play', () => play({ kind: 'recording', id: r[''] })), btn('Stop', () => api('POST', `/recordings/${r['']}/stop`)),
        sure('Delete', () => api('DELETE', '/recordings/' + r['']))))) : P('No recordings. Book one from a channel\'s guide.'))];
};

// Multiview
SCREENS.multiview = async () => {
  S.mv = await api('GET', '/multiview/state');
  const n = S.mv.active ? S.mv.tiles.length : 0;
  return ['Multiview', dim('Pick up to four channels with "Add to multiview" in a channel\'s ⋯ menu.'),
    S.picks.map((c, i) => row(h('span', { class: 'grow' }, `${i + 1}. ${c.name}`), btn('Remove', () => { S.picks.splice(i, 1); show(true); }))),
    row(btn('Start', () => api('POST', '/multiview/set', { channels: S.picks.map(c => c.id), focus: 0 }).then(d => { S.mv = d; show(true); })),
      btn('Pause/Resume', () => pause(null)), btn('Stop', () => api('POST', '/multiview/stop')), h('span', { id: 'mvst', class: 'dim' })),
    h('div', { id: 'tiles' }, Array.from({ length: n }, (_, i) => h('div', { class: 'tile' }, h('div', { class: 'tbox' }),
      h('div', { class: 'ctl' }, h('p', { class: 'tinfo dim' }), row(btn('Sound', () => api('POST', '/multiview/focus', { index: i })),
        btn('Retry', () => api('POST', '/multiview/retry', { index: i })))))))];
};
AFTER.multiview = () => {
  updMv();
  if (!S.mv.active) return;
  const rects = [...document.querySelectorAll('.tbox')].map(b => { const r = b.getBoundingClientRect(); return [r.left, r.top, r.width, r.height]; });
  quiet(api('POST', '/multiview/viewports', { rects, vw: innerWidth, vh: innerHeight }));
};
LEAVE.multiview = () => { if (S.mv.active) quiet(api('POST', '/multiview/stop')); };
function updMv() {
  const st = S.mv, tiles = document.querySelectorAll('.tile'), n = st.active ? st.tiles.length : 0;
  if (tiles.length !== n) return show(true);
  (st.tiles || []).forEach((t, i) => {
    tiles[i].querySelector('.tinfo').textContent = `${i + 1}${st.focus === i ? ' (sound)' : ''}: ${(t.item && t.item.title) || t.id || ''} · ${t.status}${t.error ? ' · ' + t.error : ''}${t.message ? ' · ' + t.message : ''}`;
  });
  const s = $('mvst');
  if (s) s.textContent = st.active ? (st.paused ? 'Paused' : 'Playing') : 'Not running';
}

// Cast
SCREENS.cast = async () => {
  const st = S.cast = await api('GET', '/cast');
  const devs = st.devices || [];
  return ['Cast', kv(st), st.device ? P('Connected to ' + (st.device.name || st.device.id)) : null,
    row(btn('Scan', () => api('POST', '/cast/scan', { on: true })), btn('Stop scanning', () => api('POST', '/cast/scan', { on: false })),
      btn('Disconnect, resume here', () => api('POST', '/cast/disconnect', { resumeHere: true })),
      btn('Disconnect', () => api('POST', '/cast/disconnect', { resumeHere: false }))),
    sec('Devices', devs.length ? devs.map(d => row(big('Connect to ' + (d.name || d.id), () => api('POST', '/cast/connect', { id: d.id })))) : P('None found yet.'))];
};

// Settings and the adult PIN
SCREENS.settings = async () => {
  const s = S.settings = await api('GET', '/settings');
  const f = h('div', null, Object.keys(s).filter(k => typeof s[k] !== 'object' && k !== 'adultPin').map(k => inp(k, k, s[k])));
  const pin = h('div', null, inp('current', 'Current PIN', '', 'password'), inp('pin', 'New PIN or PIN', '', 'password'));
  const pv = () => vals(pin);
  return ['Settings', f, row(btn('Save', async () => {
    const v = vals(f), patch = {};
    for (const k in v) if (v[k] !== s[k]) patch[k] = v[k];
    S.settings = await api('PUT', '/settings', patch);
    say('Saved.');
    show();
  })),
  sec('Adult content', P(`PIN set: ${s.adultPin ? 'yes' : 'no'} · shown: ${s.showAdult ? 'yes' : 'no'}`), pin,
    row(btn('Set PIN', () => api('POST', '/adult/pin', { current: pv().current, pin: pv().pin }).then(() => { say('PIN set.'); show(); })),
      btn('Remove PIN', () => api('POST', '/adult/pin', { current: pv().current, pin: null }).then(() => { say('PIN removed.'); show(); })),
      btn('Unlock', () => api('POST', '/adult/unlock', { pin: pv().pin }).then(() => { say('Adult content shown.'); show(); })),
      btn('Check PIN', () => api('POST', '/adult/check', { pin: pv().pin }).then(() => say('PIN is right.'))),
      btn('Hide adult content', () => api('PUT', '/settings', { showAdult: false }).then(() => show())))),
  dim('Data folder: ' + S.dataDir + ' · version ' + S.version)];
};

// Cloud sync
SCREENS.cloud = async () => {
  const st = S.cloud = await api('GET', '/cloud'), tv = st[''];
  const f = h('div', null, inp('email', 'Email', ''), inp('password', 'Password', '', 'password'),
    inp('create', 'Create a new account', false), inp('fresh', 'Start fresh (replace the saved copy)', false));
  const code = h('div', null, inp('code', 'Code shown on the TV', ''));
  return ['Cloud sync', kv(st), st.lastSync ? dim('Last sync ' + when(st.lastSync)) : null,
    st.signedIn ? row(btn('Sync now', () => api('POST', '/cloud/sync').then(d => { S.cloud = d; say('Synced.'); show(true); })),
      btn('Sign out', () => api('POST', '/cloud/signout').then(d => { S.cloud = d; show(); }))) :
      sec('Sign in', f, row(btn('Sign in', async () => {
        const r = await api('POST', '/cloud/signin', vals(f));
        S.cloud = r.state;
        say(r.confirm || r.locked || 'Signed in.', !!r.locked);
        show(true);
      }))),
    tv ? sec('TV sign-in', P(`${tv.name} asks to sign in.`), code,
      row(btn('Approve', () => api('POST', '/cloud/tv/approve', vals(code)).then(r => say(`Sent ${r.playlists} playlists to the TV.`))),
        btn('Cancel', () => api('POST', '/cloud/tv/cancel')))) : null];
};

// Updates
SCREENS.update = async () => {
  const st = S.update = await api('GET', '/update');
  const set = d => { S.update = d; show(true); };
  return ['Updates', kv(st), row(btn('Check now', () => api('POST', '/update/check').then(set)),
    btn('Install', () => api('POST', '/update/install').then(set)), btn('Later', () => api('POST', '/update/later').then(set)))];
};

// Phone set-up and phone typing
SCREENS.remote = () => {
  const show1 = x => x ? [P(`On a phone on the same network open ${x.url}`), P('Code: ' + x.code), dim('Until ' + when(x.expiresAt))] : null;
  return ['Phone set-up and typing',
    sec('Add a playlist from a phone', show1(S.rs), row(
      btn('Start', async () => { S.rs = await api('POST', '/remote-setup/start'); show(true); }),
      btn('Stop', async () => { await api('POST', '/remote-setup/stop'); S.rs = null; show(true); }))),
    sec('Type into search from a phone', show1(S.rt), row(
      btn('Start', async () => { S.rt = await api('POST', '/remote-type/start'); show(true); }),
      btn('Stop', async () => { await api('POST', '/remote-type/stop'); S.rt = null; show(true); })))];
};

// ---- live state ----

function events() {
  const es = new EventSource('/api/events?token=' + encodeURIComponent(TOKEN));
  const on = (name, f) => es.addEventListener(name, e => { let d; try { d = JSON.parse(e.data); } catch (_) { return; } f(d); });
  const redraw = (...names) => { if (names.includes(cur) && $('menu').hidden) show(true); };
  on('player', d => { S.player = d; np(); if (cur === 'player') updPlayer(); });
  on('refresh', d => { S.refresh = d; bar(); redraw('sources'); });
  on('sources', d => { S.sources = d; redraw('sources'); });
  on('catalog', () => redraw('live', 'channels', 'vodlist'));
  on('settings', d => { S.settings = d; });
  on('recordings', () => redraw('recordings'));
  on('multiview', d => { S.mv = d; if (cur === 'multiview') updMv(); });
  on('cast', d => { S.cast = d; redraw('cast'); });
  on('cloud', d => { S.cloud = d; redraw('cloud'); });
  on('update', d => { S.update = d; redraw('update'); });
  on('remoteSetup', d => say('Phone set-up: ' + d.state + (d.reason ? ' (' + d.reason + ')' : '')));
  on('remoteText', d => {
    const top = S.stack[S.stack.length - 1];
    if (top.s === 'search') { top.a.q = d.text; show(); } else go('search', { q: d.text });
  });
}

let boxQueued = 0;
for (const ev of ['resize', 'scroll']) addEventListener(ev, () => {
  if (!boxQueued) boxQueued = requestAnimationFrame(() => { boxQueued = 0; if (cur === 'player') viewport(); if (cur === 'multiview') AFTER.multiview(); });
});
$('homeB').onclick = () => home();
$('backB').onclick = () => back();

(async () => {
  try {
    const st = await api('GET', '/state');
    Object.assign(S, { version: st.version, sources: st.sources, settings: st.settings, refresh: st.refresh,
      player: st.player, cast: st.cast, dataDir: st.dataDir });
  } catch (e) { say(e.message, true); }
  S.stack = [{ s: 'home', a: {} }];
  const start = { live: 'live', guide: 'live', movies: 'movie', series: 'series' }[S.settings.startScreen];
  if (start) S.stack.push({ s: 'live', a: { kind: start } });
  bar();
  show();
  events();
  const last = document.cookie.match(/(?:^|; )lastLive=([^;]*)/);
  if (S.settings.resumeLastChannel && last && !S.player.item) act(() => play({ kind: 'live', id: JSON.parse(decodeURIComponent(last[1])) }))();
  quiet(remind());
  setInterval(() => quiet(remind()), 20000);
})();
