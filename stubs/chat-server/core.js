// In-memory state of the chat-server stand-in: accounts, sessions, contacts, messages, groups,
// calls, mini apps, and the WebSocket fan-out. Wire shapes follow
// shared/gaps/NetworkClient-and-API.md (§8 lists the stand-in's own choices).
'use strict';
const crypto = require('crypto');

const now = () => Date.now();
const uuid = () => crypto.randomUUID();
const sha256 = (s) => crypto.createHash('sha256').update(s).digest('hex');
const str = (v) => (typeof v === 'string' ? v : v === undefined || v === null ? '' : String(v));
const low = (s) => str(s).trim().toLowerCase();

const MEDIA_MAX = 50 * 1024 * 1024;
const GROUP_MAX = 256;
const CARD_TTL_MS = 15 * 24 * 3600 * 1000;
const MISSED_MS = 45000;
const DROP_MS = 60000;
const LINK_CODE_TTL_MS = 5 * 60 * 1000;
const INVITE_ORIGIN = 'https://chat.example';
const INVITE_PATH = '/link/l/';
const SCOPES = ['profile', 'storage', 'actions', 'message', 'chat_read', 'camera'];
const LIVE = ['calling', 'ringing', 'connected'];

class ApiError extends Error {
  constructor(status, code, detail, extra) {
    super(detail);
    Object.assign(this, { status, code, detail, extra: extra || {} });
  }
}
const fail = (status, code, detail, extra) => { throw new ApiError(status, code, detail, extra); };
const notFound = (detail) => fail(404, 'not_found', detail || 'Não encontrado.');

const S = {
  users: new Map(), // id -> user
  sessions: new Map(), // token -> session
  devices: new Map(), // device_id -> session
  sockets: new Map(), // device_id -> Set<ws>
  offlineSince: new Map(), // device_id -> ms
  contacts: new Map(), // user id -> Map(peer id -> {trust_mode, added_at})
  peers: new Map(), // user id -> Set(peer ids with a direct conversation)
  messages: [],
  messageById: new Map(),
  groups: new Map(),
  groupRefs: new Map(), // user \n client_ref -> {group_id, not_added}
  invites: new Map(), // token -> invite
  mutes: new Map(), // user \n group -> {muted, muted_until}
  redeems: new Map(), // user \n idempotency key -> stored body
  media: new Map(),
  calls: new Map(),
  apps: new Map(),
  consents: new Map(), // user \n app -> {revision, sub, grants: Map(version -> {scopes, declined})}
  linkCodes: new Map(), // code -> {secret, device_info, platform, expires_at, result}
  appActions: new Map(), // user \n app \n idempotency key -> stored body
};

// ---------- accounts and sessions ----------
const CODE_CHARS = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
function randomChars(n) {
  const b = crypto.randomBytes(n);
  let s = '';
  for (let i = 0; i < n; i++) s += CODE_CHARS[b[i] % CODE_CHARS.length];
  return s;
}
function newRenlelorCode() {
  for (;;) {
    const c = `ZBX-${randomChars(4)}-${randomChars(4)}`;
    if (![...S.users.values()].some((u) => u.renlelor_code === c)) return c;
  }
}
function hashPassword(pw) {
  const salt = crypto.randomBytes(16).toString('hex');
  return `${salt}:${crypto.scryptSync(pw, salt, 32).toString('hex')}`;
}
function checkPassword(u, pw) {
  const p = str(pw).trim();
  if (!u.password || !p) return false;
  const [salt, h] = u.password.split(':');
  const got = crypto.scryptSync(p, salt, 32);
  return crypto.timingSafeEqual(got, Buffer.from(h, 'hex'));
}
function normUsername(v) { return low(v).replace(/^@/, ''); }
function userByName(name, exceptId) {
  const k = low(name);
  return [...S.users.values()].find((u) => u.id !== exceptId && low(u.name) === k);
}
function userByUsername(name, exceptId) {
  const k = normUsername(name);
  return k ? [...S.users.values()].find((u) => u.id !== exceptId && u.username === k) : undefined;
}
function userByCode(code) {
  const k = str(code).trim().toUpperCase();
  return [...S.users.values()].find((u) => u.renlelor_code === k);
}
function checkName(name, exceptId) {
  const n = str(name).trim();
  if (!n) fail(400, 'invalid_name', 'Informe um nome.');
  if (userByName(n, exceptId)) fail(409, 'name_taken', 'Esse nome já está ocupado.');
  return n;
}
function checkUsername(v, exceptId) {
  const n = normUsername(v);
  if (!n) return '';
  if (!/^[a-z0-9_.]{3,32}$/.test(n)) fail(400, 'invalid_username', 'Nome de usuário inválido: use de 3 a 32 letras, números, "_" ou ".".');
  if (userByUsername(n, exceptId)) fail(409, 'username_taken', 'Esse nome de usuário já está em uso.');
  return n;
}
function boolMap(o) {
  const m = {};
  if (o && typeof o === 'object') for (const [k, v] of Object.entries(o)) m[k] = v === true;
  return m;
}

function createUser(f) {
  const t = now();
  const u = {
    id: uuid(), name: f.name, phone: str(f.phone), username: f.username || '',
    password: f.password ? hashPassword(f.password) : '', google_sub: str(f.google_sub), email: str(f.email),
    status_text: 'Disponível no MapoChat', avatar_color: '#00A884', bio: '', avatar_media_id: '',
    instagram: '', tiktok: '', youtube: '', website: '', permissions_granted: boolMap(f.permissions),
    renlelor_code: newRenlelorCode(), code_rotated_at: t, api_key: crypto.randomBytes(24).toString('hex'),
    is_public_business: f.is_public_business === true, created_at: t, last_seen: t,
  };
  S.users.set(u.id, u);
  return u;
}

function createSession(u, deviceInfo, platform) {
  const s = {
    token: crypto.randomBytes(32).toString('base64url'), device_id: uuid(), user_id: u.id,
    device_info: str(deviceInfo) || 'Dispositivo', platform: str(platform) || 'android',
    created_at: now(), last_seen: now(), push: null, keys: null,
  };
  S.sessions.set(s.token, s);
  S.devices.set(s.device_id, s);
  return s;
}

function sessionFromHeader(h) {
  const m = /^Bearer\s+(\S+)\s*$/i.exec(str(h));
  const s = m && S.sessions.get(m[1]);
  if (s) s.last_seen = now();
  return s || null;
}

function userSessions(uid) { return [...S.sessions.values()].filter((s) => s.user_id === uid); }

function revokeSession(s, reason) {
  S.sessions.delete(s.token);
  S.devices.delete(s.device_id);
  const set = S.sockets.get(s.device_id);
  if (set) {
    for (const ws of set) {
      if (reason) sendWs(ws, { type: 'session:revoked', reason });
      ws.close(4001, 'session revoked');
    }
  }
}

function authResult(u, s, extra) {
  return Object.assign({ user: userJson(u, u.id), token: s.token, device_id: s.device_id }, extra || {});
}

function decodeJwt(tok) {
  try {
    const p = JSON.parse(Buffer.from(str(tok).split('.')[1], 'base64url').toString('utf8'));
    if (p && typeof p.sub === 'string' && p.sub) return { sub: p.sub, email: str(p.email), name: str(p.name) };
  } catch (_) { /* not a JWT */ }
  return null;
}

// ---------- contacts ----------
function contactMap(uid) {
  let m = S.contacts.get(uid);
  if (!m) S.contacts.set(uid, (m = new Map()));
  return m;
}
function trustOf(uid, peerId) {
  const c = S.contacts.get(uid);
  return (c && c.get(peerId) && c.get(peerId).trust_mode) || 'none';
}
function setTrust(uid, peerId, mode) {
  const m = contactMap(uid);
  const c = m.get(peerId) || { added_at: now() };
  c.trust_mode = mode;
  m.set(peerId, c);
}
function isOnline(uid) {
  return userSessions(uid).some((s) => (S.sockets.get(s.device_id) || new Set()).size > 0);
}
function directMessages(a, b) {
  return S.messages.filter((m) => !m.group_id &&
    ((m.sender_id === a && m.receiver_id === b) || (m.sender_id === b && m.receiver_id === a)));
}
function lastOf(list) { return list.length ? list[list.length - 1] : null; }

function userJson(u, viewerId) {
  const o = {
    id: u.id, phone: u.phone, name: u.name, username: u.username, status_text: u.status_text,
    avatar_color: u.avatar_color, bio: u.bio, avatar_media_id: u.avatar_media_id,
    instagram: u.instagram, tiktok: u.tiktok, youtube: u.youtube, website: u.website,
    renlelor_code: u.renlelor_code, code_rotated_at: u.code_rotated_at, code_expires_at: 0,
    account_type: 'human', is_public_business: u.is_public_business, verified_domain: '',
    online: isOnline(u.id), last_seen: u.last_seen,
  };
  if (viewerId === u.id) {
    Object.assign(o, { email: u.email, api_key: u.api_key, permissions_granted: u.permissions_granted });
  } else if (viewerId) {
    const mode = trustOf(viewerId, u.id);
    const peerMode = trustOf(u.id, viewerId);
    const conv = directMessages(viewerId, u.id);
    const last = lastOf(conv);
    Object.assign(o, {
      trust_mode: mode, is_trusted: mode === 'trusted', trust_expires_at: 0,
      peer_trust_mode: peerMode, peer_trust_expires_at: 0, can_message_peer: peerMode !== 'revoked',
      unread_count: conv.filter((m) => m.sender_id === u.id && !m.read_by.has(viewerId)).length,
      last_message: last ? msgJson(last) : null, last_message_at: last ? last.created_at : 0,
    });
    if (!last) delete o.last_message;
  }
  return o;
}

function resolveUserRef(raw) {
  const v = str(raw).trim();
  if (!v) return null;
  if (v.startsWith('@')) return userByUsername(v) || null;
  if (/^ZBX-/i.test(v)) return userByCode(v) || null;
  return S.users.get(v) || null;
}

function relatedUsers(uid) {
  const out = new Set([...(S.peers.get(uid) || []), ...(S.contacts.get(uid) || new Map()).keys()]);
  for (const [owner, m] of S.contacts) if (m.has(uid)) out.add(owner);
  for (const g of S.groups.values()) if (g.members.has(uid)) for (const id of g.members.keys()) out.add(id);
  out.delete(uid);
  return out;
}

// ---------- WebSocket fan-out ----------
function sendWs(ws, obj) {
  if (ws.readyState !== 1) return false;
  ws.send(Buffer.isBuffer(obj) ? obj : JSON.stringify(obj), { binary: Buffer.isBuffer(obj) });
  return true;
}
function toDevice(deviceId, obj) {
  let n = 0;
  for (const ws of S.sockets.get(deviceId) || []) if (sendWs(ws, obj)) n++;
  return n;
}
function toUser(uid, obj, exceptDevice) {
  let n = 0;
  for (const s of userSessions(uid)) if (s.device_id !== exceptDevice) n += toDevice(s.device_id, obj);
  return n;
}
function presence(uid) {
  const u = S.users.get(uid);
  const ev = { type: 'presence', user_id: uid, online: isOnline(uid), last_seen: u.last_seen };
  for (const id of relatedUsers(uid)) toUser(id, ev);
}
function devicesChanged(uid, exceptDevice) { toUser(uid, { type: 'devices:changed' }, exceptDevice); }

// ---------- messages ----------
function chatKeyFor(m, viewerId) { return m.group_id || (m.sender_id === viewerId ? m.receiver_id : m.sender_id); }

function msgJson(m) {
  const o = {
    id: m.id, sender_id: m.sender_id, sender_name: m.sender_name, sender_phone: m.sender_phone,
    receiver_id: m.receiver_id, receiver_name: m.receiver_name, content: m.content, msg_type: m.msg_type,
    media_data: m.media_data, status: m.status, created_at: m.created_at, delivered_at: m.delivered_at,
    read_at: m.read_at, media_id: m.media_id, reply_to: m.reply_to, reply_to_sender: m.reply_to_sender,
    reply_to_content: m.reply_to_content, context: m.context, group_id: m.group_id, group_name: m.group_name,
    temp_id: m.temp_id,
  };
  if (m.media_id) o.media = { id: m.media_id, url: `/api/media/${m.media_id}` };
  return o;
}

function aggregateStatus(m) {
  if (m.recipients.every((r) => m.read_by.has(r))) return 'read';
  if (m.recipients.every((r) => m.delivered_to.has(r))) return 'delivered';
  return 'sent';
}

// Marks msgs delivered (and read) for uid; tells each sender about aggregate status changes.
function markFor(msgs, uid, read) {
  const events = new Map();
  const newlyRead = [];
  for (const m of msgs) {
    if (!m.recipients.includes(uid)) continue;
    let touched = false;
    if (!m.delivered_to.has(uid)) { m.delivered_to.add(uid); touched = true; }
    if (read && !m.read_by.has(uid)) { m.read_by.add(uid); touched = true; newlyRead.push(m.id); }
    if (!touched) continue;
    const st = aggregateStatus(m);
    if (st === m.status) continue;
    m.status = st;
    if (!m.delivered_at) m.delivered_at = now();
    if (st === 'read') m.read_at = now();
    const key = `${m.sender_id}\n${chatKeyFor(m, m.sender_id)}\n${st}`;
    if (!events.has(key)) events.set(key, { sender: m.sender_id, chat: chatKeyFor(m, m.sender_id), status: st, ids: [] });
    events.get(key).ids.push(m.id);
  }
  for (const e of events.values()) {
    toUser(e.sender, { type: 'chat:status', contact_id: e.chat, reader_id: uid, status: e.status, message_ids: e.ids });
  }
  if (read && newlyRead.length) toUser(uid, Object.assign({ type: 'badge' }, badge(uid)));
  return newlyRead;
}

function badge(uid) {
  const byChat = {};
  let total = 0;
  for (const m of S.messages) {
    if (!m.recipients.includes(uid) || m.read_by.has(uid)) continue;
    if (m.group_id) { const g = S.groups.get(m.group_id); if (!g || !g.members.has(uid)) continue; }
    const k = chatKeyFor(m, uid);
    byChat[k] = (byChat[k] || 0) + 1;
    total++;
  }
  return { total, by_chat: byChat };
}

function groupCanSend(g, uid) {
  const mem = g.members.get(uid);
  if (!mem) return false;
  return groupIsAdmin(g, uid) || g.send_mode === 'all' || (g.send_mode === 'selected' && g.allowed_sender_ids.includes(uid));
}

function createMessage(sender, f) {
  const receiverId = str(f.receiver_id).trim();
  const g = S.groups.get(receiverId);
  let recipients;
  let receiverName;
  if (g) {
    if (!g.members.has(sender.id)) fail(403, 'not_member', 'Você não participa deste grupo.');
    if (!groupCanSend(g, sender.id)) fail(403, 'cannot_send', 'Só alguns participantes podem enviar mensagens neste grupo.');
    recipients = [...g.members.keys()].filter((id) => id !== sender.id);
    receiverName = g.name;
  } else {
    const r = S.users.get(receiverId);
    if (!r) notFound('Destinatário não encontrado.');
    if (r.id === sender.id) fail(400, 'invalid_receiver', 'Você não pode enviar mensagem para si mesmo.');
    if (trustOf(r.id, sender.id) === 'revoked') fail(403, 'cannot_message', 'Este contato não aceita suas mensagens.');
    recipients = [r.id];
    receiverName = r.name;
  }
  const mediaId = str(f.media_id).trim();
  if (mediaId && !S.media.has(mediaId)) notFound('Arquivo não encontrado.');
  const content = str(f.content);
  const mediaData = typeof f.media_data === 'object' && f.media_data ? JSON.stringify(f.media_data) : str(f.media_data);
  if (!content && !mediaId && !mediaData) fail(400, 'empty_message', 'A mensagem está vazia.');
  const replyTo = str(f.reply_to).trim();
  const replied = replyTo ? S.messageById.get(replyTo) : null;
  const m = {
    id: uuid(), sender_id: sender.id, sender_name: sender.name, sender_phone: sender.phone,
    receiver_id: receiverId, receiver_name: receiverName, content, msg_type: str(f.msg_type).trim() || 'text',
    media_data: mediaData, status: 'sent', created_at: now(), delivered_at: 0, read_at: 0, media_id: mediaId,
    reply_to: replyTo, reply_to_sender: replied ? replied.sender_name : '', reply_to_content: replied ? replied.content : '',
    context: typeof f.context === 'object' && f.context ? JSON.stringify(f.context) : str(f.context),
    group_id: g ? g.id : '', group_name: g ? g.name : '', temp_id: str(f.temp_id),
    recipients, delivered_to: new Set(), read_by: new Set(),
  };
  S.messages.push(m);
  S.messageById.set(m.id, m);
  if (!g) {
    for (const [a, b] of [[sender.id, receiverId], [receiverId, sender.id]]) {
      if (!S.peers.has(a)) S.peers.set(a, new Set());
      S.peers.get(a).add(b);
    }
  }
  const ev = { type: 'chat:message', message: msgJson(m) };
  const reached = recipients.filter((r) => toUser(r, ev) > 0);
  toUser(sender.id, ev);
  for (const r of reached) markFor([m], r, false);
  for (const r of recipients) toUser(r, Object.assign({ type: 'badge' }, badge(r)));
  return m;
}

function readChat(uid, contactId) {
  const id = str(contactId).trim();
  const g = S.groups.get(id);
  const msgs = g ? S.messages.filter((m) => m.group_id === id)
    : S.messages.filter((m) => !m.group_id && m.sender_id === id && m.receiver_id === uid);
  return markFor(msgs, uid, true);
}

// ---------- groups ----------
function groupIsAdmin(g, uid) {
  const mem = g.members.get(uid);
  return !!mem && (mem.role === 'owner' || mem.role === 'admin' || g.all_members_admin);
}
function muteOf(uid, gid) {
  const m = S.mutes.get(`${uid}\n${gid}`) || { muted: false, muted_until: 0 };
  const active = m.muted && (m.muted_until <= 0 || m.muted_until > now());
  return { muted: active, muted_until: m.muted ? m.muted_until : 0 };
}
function groupJson(g, viewerId) {
  const mem = g.members.get(viewerId);
  const isMember = !!mem;
  const msgs = isMember ? S.messages.filter((m) => m.group_id === g.id) : [];
  const last = lastOf(msgs);
  const mute = muteOf(viewerId, g.id);
  const o = {
    id: g.id, name: g.name, description: g.description, avatar_color: g.avatar_color,
    avatar_media_id: g.avatar_media_id, created_by: g.created_by, created_at: g.created_at,
    send_mode: g.send_mode, all_members_admin: g.all_members_admin, allowed_sender_ids: g.allowed_sender_ids,
    is_member: isMember, member_count: g.members.size, pinned_message_id: '',
    me: {
      role: isMember ? mem.role : '', is_admin: groupIsAdmin(g, viewerId), can_manage: groupIsAdmin(g, viewerId),
      can_send: groupCanSend(g, viewerId), muted: mute.muted, muted_until: mute.muted_until,
    },
    members: isMember ? [...g.members].map(([id, mm]) => {
      const u = S.users.get(id);
      return { user_id: id, name: u.name, account_type: 'human', avatar_color: u.avatar_color,
        avatar_media_id: u.avatar_media_id, role: mm.role, can_send: groupCanSend(g, id),
        online: isOnline(id), joined_at: mm.joined_at };
    }) : [],
    unread_count: msgs.filter((m) => m.recipients.includes(viewerId) && !m.read_by.has(viewerId)).length,
    last_message_at: last ? last.created_at : 0,
  };
  if (last) o.last_message = msgJson(last);
  return o;
}
function groupEvent(g, type, uids, extra) {
  for (const uid of uids) toUser(uid, Object.assign({ type, group_id: g.id, group: groupJson(g, uid) }, extra || {}));
}
function getGroupFor(uid, gid, needMember) {
  const g = S.groups.get(str(gid));
  if (!g) notFound('Grupo não encontrado.');
  if (!g.ever.has(uid) || (needMember && !g.members.has(uid))) fail(403, 'not_member', 'Você não participa deste grupo.');
  return g;
}
function requireAdmin(g, uid) {
  if (!g.members.has(uid)) fail(403, 'not_member', 'Você não participa deste grupo.');
  if (!groupIsAdmin(g, uid)) fail(403, 'not_admin', 'Só administradores podem fazer isso.');
}
function checkSendMode(v) {
  const m = str(v).trim() || 'all';
  if (!['all', 'admins', 'selected'].includes(m)) fail(400, 'invalid_send_mode', 'Modo de envio inválido.');
  return m;
}
// Adds members from raw refs (id, @username or ZBX code); returns {added, notAdded}.
function addMembersTo(g, actorId, refs) {
  const added = [];
  const notAdded = [];
  for (const raw of Array.isArray(refs) ? refs : []) {
    const u = resolveUserRef(raw);
    if (u && u.id === actorId) continue;
    if (!u || trustOf(u.id, actorId) === 'revoked' || g.members.size >= GROUP_MAX) { notAdded.push(str(raw)); continue; }
    if (g.members.has(u.id)) continue;
    g.members.set(u.id, { role: 'member', joined_at: now() });
    g.ever.add(u.id);
    g.removed.delete(u.id);
    added.push(u.id);
  }
  return { added, notAdded };
}
function removeMember(g, uid, byAdmin) {
  const mem = g.members.get(uid);
  g.members.delete(uid);
  if (byAdmin) g.removed.add(uid);
  if (mem && mem.role === 'owner' && g.members.size) {
    const next = [...g.members].sort((a, b) => (a[1].role === 'admin' ? 0 : 1) - (b[1].role === 'admin' ? 0 : 1)
      || a[1].joined_at - b[1].joined_at)[0];
    next[1].role = 'owner';
  }
  groupEvent(g, 'group:member_removed', [...g.members.keys(), uid], { user_id: uid });
}

// ---------- invites and links ----------
function inviteStatus(inv, g) {
  if (inv.status !== 'active') return inv.status;
  return g.members.size >= GROUP_MAX ? 'full' : 'active';
}
function currentInvite(g, uid) {
  let inv = [...S.invites.values()].find((i) => i.group_id === g.id && i.status === 'active');
  if (!inv) {
    inv = { id: uuid(), token: crypto.randomBytes(16).toString('base64url'), group_id: g.id, created_by: uid,
      created_at: now(), status: 'active' };
    S.invites.set(inv.token, inv);
  }
  return inv;
}
function inviteJson(inv, g, uid) {
  return { link: { id: inv.id, group_id: g.id, url: INVITE_ORIGIN + INVITE_PATH + inv.token,
    status: inviteStatus(inv, g), can_reset: groupIsAdmin(g, uid) } };
}

// Resolves a link to {kind:'card', msg, target}, {kind:'business'|'code', target} or {kind:'invite', inv, g};
// throws the contract's errors.
function resolveLink(raw, uid) {
  const link = str(raw).trim();
  if (!link) fail(400, 'invalid_link', 'Link inválido.');
  if (/^m:/i.test(link)) {
    const m = S.messageById.get(link.slice(2).trim());
    let card = null;
    try { card = m && m.msg_type === 'contact' ? JSON.parse(m.media_data) : null; } catch (_) { card = null; }
    if (!card) notFound('Cartão de contato não encontrado.');
    const party = m.sender_id === uid || m.receiver_id === uid
      || (m.group_id && S.groups.has(m.group_id) && S.groups.get(m.group_id).members.has(uid));
    if (!party) fail(403, 'not_party', 'Este cartão de contato não foi enviado para você.');
    if (now() - m.created_at > CARD_TTL_MS) fail(410, 'expired', 'Este cartão de contato expirou (15 dias). Peça um novo.');
    const target = S.users.get(str(card.user_id)) || (card.renlelor_code ? userByCode(card.renlelor_code) : null);
    if (!target) notFound('Este contato não existe mais.');
    return { kind: 'card', msg: m, target };
  }
  const path = link.split(/[?#]/)[0].replace(/\/+$/, '');
  // Business link (b:<slug>, zbx:b:<slug>, …/b/<slug>, …://b/<slug>): the public business whose @username is the slug.
  const biz = /(?:^|[:/])b[:/]([A-Za-z0-9][A-Za-z0-9_-]{0,63})$/.exec(path);
  if (biz) {
    const target = userByUsername(biz[1]);
    if (!target || !target.is_public_business) notFound('Empresa não encontrada.');
    return { kind: 'business', target };
  }
  // Contact code (…/c/ZBX-…, …://c/ZBX-…): previewed as that contact; not redeemable (see redeemLink).
  const code = /(?:^|[:/])c[:/](ZBX-[A-Za-z0-9-]{4,32})$/i.exec(path);
  if (code) {
    const target = userByCode(code[1]);
    if (!target) notFound('Código não encontrado.');
    return { kind: 'code', target };
  }
  const tok = path.split(/[/:]/).pop();
  const inv = S.invites.get(tok);
  if (!inv || !S.groups.has(inv.group_id)) notFound('Link não encontrado.');
  return { kind: 'invite', inv, g: S.groups.get(inv.group_id) };
}
const INVITE_DETAIL = {
  full: 'O grupo chegou ao limite de participantes.',
  revoked: 'Este convite foi cancelado.',
};
function previewOf(r, uid) {
  if (r.target) {
    const t = r.target;
    const kind = t.is_public_business ? 'business' : 'contact';
    const linkId = r.msg ? r.msg.id : t.id;
    const confirm = sha256(JSON.stringify([kind, linkId, t.id, t.name, t.renlelor_code, t.is_public_business])).slice(0, 32);
    return { kind, link_id: linkId, confirm, target: userJson(t, uid) };
  }
  const { inv, g } = r;
  const status = inviteStatus(inv, g);
  const confirm = sha256(JSON.stringify(['group_invite', inv.id, inv.token, status, g.id, g.name])).slice(0, 32);
  const inviter = S.users.get(inv.created_by);
  const o = {
    kind: 'group_invite', link_id: inv.id, confirm, status, already_member: g.members.has(uid),
    removed: g.removed.has(uid), group: { id: g.id, name: g.name, member_count: g.members.size },
    invited_by: { name: inviter ? inviter.name : '' },
  };
  if (INVITE_DETAIL[status]) o.detail = INVITE_DETAIL[status];
  return o;
}

// ---------- calls ----------
function callJson(c) {
  const o = {};
  for (const k of ['id', 'call_id', 'caller_id', 'caller_name', 'caller_phone', 'caller_color', 'callee_id',
    'callee_name', 'callee_phone', 'callee_color', 'call_type', 'status', 'started_at', 'duration_sec',
    'audio_packets_caller', 'audio_packets_callee', 'answered_device_id']) o[k] = c[k];
  o.media = { ws_fallback: true };
  return o;
}
function callEvent(c, type) { return Object.assign({ type }, callJson(c)); }
function ringIfReached(c) {
  if (c.status !== 'calling') return;
  c.status = 'ringing';
  toUser(c.caller_id, callEvent(c, 'call:ringing'));
}
function endCall(c, status) {
  const t = now();
  c.status = status;
  c.ended_at = t;
  c.duration_sec = c.connected_at ? Math.round((t - c.connected_at) / 1000) : 0;
  const ev = callEvent(c, 'call:ended');
  toUser(c.caller_id, ev);
  toUser(c.callee_id, ev);
}
function callParty(c, ws) {
  const s = ws.session;
  if (!c || c.status !== 'connected') return null;
  if (s.user_id === c.caller_id && s.device_id === c.caller_device_id) return { side: 'caller', to: c.answered_device_id };
  if (s.user_id === c.callee_id && s.device_id === c.answered_device_id) return { side: 'callee', to: c.caller_device_id };
  return null;
}
function uuidBytes(id) { return Buffer.from(str(id).replace(/-/g, ''), 'hex'); }
function bytesUuid(b) {
  const h = b.toString('hex');
  return `${h.slice(0, 8)}-${h.slice(8, 12)}-${h.slice(12, 16)}-${h.slice(16, 20)}-${h.slice(20)}`;
}
function relayAudio(ws, callId, frame) {
  const c = S.calls.get(callId);
  const p = callParty(c, ws);
  if (!p) return;
  c[`audio_packets_${p.side}`]++;
  for (const peer of S.sockets.get(p.to) || []) sendWs(peer, frame);
}
function sweepCalls() {
  const t = now();
  for (const c of S.calls.values()) {
    if ((c.status === 'calling' || c.status === 'ringing') && t - c.started_at >= MISSED_MS) endCall(c, 'missed');
    if (c.status !== 'connected') continue;
    for (const dev of [c.caller_device_id, c.answered_device_id]) {
      if ((S.sockets.get(dev) || new Set()).size) continue;
      if (!S.offlineSince.has(dev)) S.offlineSince.set(dev, t);
      if (t - S.offlineSince.get(dev) >= DROP_MS) { endCall(c, 'dropped'); break; }
    }
  }
  for (const [code, lc] of S.linkCodes) if (lc.expires_at < t) S.linkCodes.delete(code);
}

// ---------- WebSocket sessions ----------
function attachSocket(ws, s) {
  const uid = s.user_id;
  const wasOnline = isOnline(uid);
  ws.session = s;
  if (!S.sockets.has(s.device_id)) S.sockets.set(s.device_id, new Set());
  S.sockets.get(s.device_id).add(ws);
  S.offlineSince.delete(s.device_id);
  sendWs(ws, { type: 'hello', user_id: uid, device_id: s.device_id, server_time: now() });
  for (const c of S.calls.values()) {
    if (c.callee_id === uid && (c.status === 'calling' || c.status === 'ringing')) {
      sendWs(ws, callEvent(c, 'call:incoming'));
      ringIfReached(c);
    }
  }
  if (!wasOnline) presence(uid);
  ws.on('message', (data, isBinary) => {
    s.last_seen = now();
    if (!S.sessions.has(s.token)) return;
    try {
      if (isBinary) {
        if (data.length >= 19) relayAudio(ws, bytesUuid(data.subarray(1, 17)), data);
        return;
      }
      let msg;
      try { msg = JSON.parse(data.toString('utf8')); } catch (_) { return; }
      if (msg && typeof msg === 'object') onWsMessage(ws, msg);
    } catch (_) { /* errors over the WebSocket get no reply */ }
  });
  ws.on('close', () => {
    const set = S.sockets.get(s.device_id);
    if (set) { set.delete(ws); if (!set.size) { S.sockets.delete(s.device_id); S.offlineSince.set(s.device_id, now()); } }
    s.last_seen = now();
    const u = S.users.get(uid);
    if (u && !isOnline(uid)) { u.last_seen = now(); presence(uid); }
  });
}

function onWsMessage(ws, msg) {
  const s = ws.session;
  const me = S.users.get(s.user_id);
  switch (msg.type) {
    case 'ping': sendWs(ws, { type: 'pong', server_time: now() }); break;
    case 'chat:send': createMessage(me, msg); break;
    case 'chat:read': readChat(me.id, msg.contact_id); break;
    case 'chat:typing': {
      const to = str(msg.receiver_id);
      const g = S.groups.get(to);
      const ev = { type: 'chat:typing', sender_id: me.id, is_typing: msg.is_typing === true, group_id: g ? g.id : '' };
      if (g) { if (g.members.has(me.id)) for (const id of g.members.keys()) if (id !== me.id) toUser(id, ev); } else if (S.users.has(to) && trustOf(to, me.id) !== 'revoked') toUser(to, ev);
      break;
    }
    case 'call:audio': {
      const callId = low(msg.call_id);
      if (!S.calls.has(callId)) break;
      const head = Buffer.alloc(19);
      head[0] = 0x01;
      uuidBytes(callId).copy(head, 1);
      head.writeUInt16BE((Number(msg.seq) >>> 0) & 0xffff, 17);
      relayAudio(ws, callId, Buffer.concat([head, Buffer.from(str(msg.pcm), 'base64')]));
      break;
    }
    case 'call:signal': {
      const c = S.calls.get(low(msg.call_id));
      if (!c || !LIVE.includes(c.status) || (me.id !== c.caller_id && me.id !== c.callee_id)) break;
      const p = callParty(c, ws);
      if (p && p.to) toDevice(p.to, msg); else toUser(me.id === c.caller_id ? c.callee_id : c.caller_id, msg);
      break;
    }
    default: break;
  }
}

module.exports = {
  S, ApiError, fail, notFound, now, uuid, sha256, str, low,
  MEDIA_MAX, LINK_CODE_TTL_MS, SCOPES, LIVE,
  randomChars, createUser, createSession, sessionFromHeader, userSessions, revokeSession, authResult, decodeJwt,
  checkName, checkUsername, checkPassword, hashPassword, userByName, boolMap,
  trustOf, setTrust, contactMap, userJson, resolveUserRef, directMessages,
  toUser, toDevice, devicesChanged, msgJson, markFor, badge, createMessage, readChat,
  groupJson, groupEvent, getGroupFor, requireAdmin, checkSendMode, addMembersTo, removeMember,
  currentInvite, inviteJson, resolveLink, previewOf,
  callJson, callEvent, ringIfReached, endCall, sweepCalls, attachSocket,
};
