// REST endpoints of the chat-server stand-in (contract: shared/gaps/NetworkClient-and-API.md).
'use strict';
const crypto = require('crypto');
const C = require('./core');

const { S, fail, notFound, now, uuid, sha256, str, low } = C;

function sameUser(ctx, v) {
  const id = str(v).trim();
  if (id && id !== ctx.me.id) fail(403, 'user_mismatch', 'Esta ação pertence a outra conta. Abra a conta certa e tente de novo.');
}
function peerUser(id) {
  const u = S.users.get(str(id).trim());
  if (!u) notFound('Usuário não encontrado.');
  return u;
}
const TRUST = ['none', 'trusted', 'revoked'];

// ---------- auth and account ----------
function register(ctx) {
  const b = ctx.body;
  const name = C.checkName(b.name);
  const username = C.checkUsername(b.username);
  const u = C.createUser({ name, phone: b.phone, username, password: str(b.password).trim(), permissions: b.permissions,
    is_public_business: b.is_public_business });
  return C.authResult(u, C.createSession(u, b.device_info, b.platform));
}

function loginPassword(ctx) {
  const b = ctx.body;
  const login = low(b.login);
  const bare = login.replace(/^@/, '');
  const matches = (x) => (x.username && x.username === bare) || low(x.renlelor_code) === login || low(x.name) === login;
  const u = login && [...S.users.values()].find((x) => matches(x) && C.checkPassword(x, str(b.password).trim()));
  if (!u) fail(403, 'credenciais_invalidas', 'Usuário ou senha incorretos.');
  return C.authResult(u, C.createSession(u, b.device_info, b.platform));
}

function googleAuth(ctx) {
  const b = ctx.body;
  const g = C.decodeJwt(b.id_token);
  if (!g) fail(401, 'google_recusado', 'Não deu para confirmar o Google. Selecione a conta novamente.');
  let u = [...S.users.values()].find((x) => x.google_sub === g.sub);
  if (!u) {
    if (b.allow_register !== true) notFound('Nenhuma conta está vinculada a este Google.');
    const base = g.name.trim() || (g.email.split('@')[0]) || 'Usuário';
    let name = base;
    for (let i = 2; C.userByName(name); i++) name = `${base} ${i}`;
    u = C.createUser({ name, google_sub: g.sub, email: g.email, is_public_business: b.is_public_business });
  }
  return C.authResult(u, C.createSession(u, b.device_info, b.platform), { google_name: g.name });
}

function googleNonce() { return { nonce: crypto.randomBytes(16).toString('base64url') }; }

function getMe(ctx) { return { user: C.userJson(ctx.me, ctx.me.id) }; }

function updateMe(ctx) {
  const b = ctx.body;
  const u = ctx.me;
  sameUser(ctx, b.user_id);
  if (b.name !== undefined && b.name !== null) u.name = C.checkName(b.name, u.id);
  if (b.username !== undefined && b.username !== null) u.username = C.checkUsername(b.username, u.id);
  for (const k of ['status_text', 'avatar_color', 'bio', 'avatar_media_id', 'instagram', 'tiktok', 'youtube', 'website']) {
    if (b[k] !== undefined && b[k] !== null) u[k] = str(b[k]);
  }
  if (b.permissions_granted && typeof b.permissions_granted === 'object') u.permissions_granted = C.boolMap(b.permissions_granted);
  const user = C.userJson(u, u.id);
  C.toUser(u.id, { type: 'user:updated', user }, ctx.session.device_id);
  return { user };
}

function proofsOf(u) {
  const p = [];
  if (u.password) p.push('senha');
  if (u.google_sub) p.push('google');
  if (!u.password) p.push('primeira');
  return p;
}
// A user's events (refused proofs, link lookups) of the last windowMs, kept in log; the caller may push one.
function recentIn(log, uid, windowMs) {
  const t = now();
  const recent = (log.get(uid) || []).filter((x) => t - x < windowMs);
  log.set(uid, recent);
  return recent;
}
// Refused identity proofs per user in the last 15 minutes: from the PROOF_RATE-th on → 429.
const PROOF_RATE = 5;
const refusedProofs = new Map();
function recentRefusals(uid) { return recentIn(refusedProofs, uid, 15 * 60000); }
function checkProofRate(u) {
  if (recentRefusals(u.id).length >= PROOF_RATE) fail(429, 'muitas_tentativas', 'Muitas tentativas. Aguarde alguns minutos e tente de novo.');
}
function refuseProof(u) {
  recentRefusals(u.id).push(now());
  fail(403, 'prova_recusada', 'Não foi possível confirmar sua identidade. Confira e tente novamente.', { provas: proofsOf(u) });
}

function changePassword(ctx) {
  const u = ctx.me;
  const pw = str(ctx.body.new_password).trim();
  if ([...pw].length < 6) fail(400, 'senha_curta', 'A nova senha precisa ter pelo menos 6 caracteres.');
  checkProofRate(u);
  const proof = ctx.body.proof || {};
  const type = str(proof.type);
  const ok = (type === 'senha' && C.checkPassword(u, str(proof.value)))
    || (type === 'google' && !!u.google_sub && (C.decodeJwt(proof.value) || {}).sub === u.google_sub)
    || (type === 'primeira' && !u.password);
  if (!ok) refuseProof(u);
  u.password = C.hashPassword(pw);
  const others = C.userSessions(u.id).filter((s) => s.token !== ctx.session.token);
  for (const s of others) C.revokeSession(s, 'password_changed');
  C.devicesChanged(u.id);
  return { ok: true, user: C.userJson(u, u.id), devices_removed: others.length };
}

function linkGoogle(ctx) {
  const u = ctx.me;
  const g = C.decodeJwt(ctx.body.id_token);
  if (!g) fail(401, 'google_recusado', 'Não deu para confirmar o Google. Selecione a conta novamente.');
  checkProofRate(u);
  if (!C.checkPassword(u, str(ctx.body.current_password))) refuseProof(u);
  const other = [...S.users.values()].find((x) => x.google_sub === g.sub && x.id !== u.id);
  if (other) fail(409, 'google_em_uso', 'Este Google já está vinculado a outra conta.');
  u.google_sub = g.sub;
  if (g.email) u.email = g.email;
  return { ok: true, user: C.userJson(u, u.id) };
}

function logout(ctx) {
  C.revokeSession(ctx.session, '');
  C.devicesChanged(ctx.me.id);
  return { ok: true };
}

// ---------- devices ----------
function deviceJson(s, current) {
  const live = (S.sockets.get(s.device_id) || new Set()).size > 0;
  return { id: s.device_id, device_info: s.device_info, platform: s.platform, last_seen: live ? now() : s.last_seen,
    is_current: s.device_id === current, push_provider: s.push ? s.push.provider : '' };
}
function listDevices(ctx) {
  return { devices: C.userSessions(ctx.me.id).map((s) => deviceJson(s, ctx.session.device_id)) };
}
function disconnectDevice(ctx) {
  const id = ctx.params.id;
  const mine = C.userSessions(ctx.me.id);
  const gone = id === 'all_others' ? mine.filter((s) => s.token !== ctx.session.token) : mine.filter((s) => s.device_id === id);
  if (id !== 'all_others' && !gone.length) notFound('Aparelho não encontrado.');
  for (const s of gone) C.revokeSession(s, 'device_removed');
  C.devicesChanged(ctx.me.id);
  return { ok: true, removed: gone.length };
}
function normCode(v) { return str(v).toUpperCase().replace(/[^A-Z0-9]/g, ''); }
function newLinkCode(ctx) {
  const code = C.randomChars(8);
  const secret = crypto.randomBytes(24).toString('base64url');
  const expires = now() + C.LINK_CODE_TTL_MS;
  S.linkCodes.set(code, { secret, device_info: str(ctx.body.device_info) || 'Navegador', platform: str(ctx.body.platform) || 'web',
    expires_at: expires, result: null });
  return { code: `${code.slice(0, 4)}-${code.slice(4)}`, secret, expires_at: expires };
}
function pollLinkCode(ctx) {
  const code = normCode(ctx.params.code);
  const lc = S.linkCodes.get(code);
  if (!lc || lc.secret !== str(ctx.query.secret)) notFound('Código não encontrado ou expirado.');
  if (!lc.result) return { status: 'pending', expires_at: lc.expires_at };
  S.linkCodes.delete(code);
  return Object.assign({ status: 'approved' }, lc.result);
}
function approveDevice(ctx) {
  const code = normCode(ctx.body.code);
  const lc = S.linkCodes.get(code);
  if (!lc || lc.result || lc.expires_at < now()) notFound('Código não encontrado ou expirado.');
  const s = C.createSession(ctx.me, lc.device_info, lc.platform);
  lc.result = C.authResult(ctx.me, s);
  C.devicesChanged(ctx.me.id);
  return { ok: true, device: deviceJson(s, ctx.session.device_id) };
}

// ---------- contacts and keys ----------
function addContact(ctx) {
  const b = ctx.body;
  const code = str(b.code).trim();
  const u = code ? C.resolveUserRef(code) : S.users.get(str(b.user_id).trim());
  if (!u) notFound('Contato não encontrado.');
  if (u.id === ctx.me.id) fail(400, 'self', 'Você não pode adicionar a si mesmo.');
  if (C.trustOf(ctx.me.id, u.id) === 'revoked' && b.unblock !== true) {
    fail(409, 'blocked_by_you', 'Você bloqueou este contato. Desbloqueie para adicioná-lo.');
  }
  const mode = TRUST.includes(str(b.trust_mode)) ? str(b.trust_mode) : 'trusted';
  C.setTrust(ctx.me.id, u.id, mode);
  return { user: C.userJson(u, ctx.me.id) };
}
function setLicense(ctx) {
  const u = peerUser(ctx.params.id);
  if (u.id === ctx.me.id) fail(400, 'self', 'Você não pode alterar a si mesmo.');
  const m = str(ctx.body.mode);
  C.setTrust(ctx.me.id, u.id, m === 'revoked' || m === 'none' ? m : 'trusted');
  return { ok: true, user: C.userJson(u, ctx.me.id) };
}
function listContacts(ctx) {
  const me = ctx.me.id;
  const ids = new Set([...C.contactMap(me).keys(), ...(S.peers.get(me) || [])]);
  const list = [...ids].filter((id) => S.users.has(id)).map((id) => C.userJson(S.users.get(id), me));
  list.sort((a, b) => b.last_message_at - a.last_message_at);
  return { contacts: list };
}
function putKeys(ctx) {
  const b = ctx.body;
  const spk = b.signed_prekey;
  if (!str(b.identity_key) || !spk || typeof spk !== 'object' || !str(spk.key) || !str(spk.sig)) {
    fail(400, 'invalid_keys', 'Chaves inválidas.');
  }
  ctx.session.keys = { identity_key: str(b.identity_key), signed_prekey: { id: Number(spk.id) || 0, key: str(spk.key), sig: str(spk.sig) },
    one_time_prekeys: Array.isArray(b.one_time_prekeys) ? b.one_time_prekeys : [] };
  return { ok: true };
}
function getKeys(ctx) {
  const u = peerUser(ctx.params.id);
  return { devices: C.userSessions(u.id).filter((s) => s.keys).map((s) => ({ device_id: s.device_id,
    identity_key: s.keys.identity_key, signed_prekey: s.keys.signed_prekey })) };
}

// ---------- messages, media, badge, sync, push ----------
function sendMessage(ctx) {
  sameUser(ctx, ctx.body.sender_id);
  return { message: C.msgJson(C.createMessage(ctx.me, ctx.body)) };
}
function readMessages(ctx) {
  sameUser(ctx, ctx.body.user_id);
  return { ok: true, message_ids: C.readChat(ctx.me.id, ctx.body.contact_id) };
}
function listMessages(ctx) {
  const me = ctx.me.id;
  const peer = str(ctx.query.peer_id).trim();
  const before = Number(ctx.query.before) > 0 ? Number(ctx.query.before) : Infinity;
  const limit = Math.min(Math.max(parseInt(ctx.query.limit, 10) || 50, 1), 500);
  let msgs;
  if (S.groups.has(peer)) msgs = S.messages.filter((m) => m.group_id === C.getGroupFor(me, peer, true).id);
  else msgs = C.directMessages(me, peerUser(peer).id);
  msgs = msgs.filter((m) => m.created_at < before).slice(-limit);
  C.markFor(msgs, me, false);
  return { messages: msgs.map(C.msgJson) };
}
function sync(ctx) {
  const me = ctx.me.id;
  const since = Number(ctx.query.since) || 0;
  const t = now();
  const msgs = S.messages.filter((m) => m.created_at > since && (m.group_id
    ? S.groups.has(m.group_id) && S.groups.get(m.group_id).members.has(me)
    : m.sender_id === me || m.receiver_id === me));
  C.markFor(msgs, me, false);
  return { messages: msgs.map(C.msgJson), server_time: t };
}
function uploadMedia(ctx) {
  if (!ctx.raw.length) fail(400, 'empty_file', 'O arquivo está vazio.');
  let name = str(ctx.req.headers['x-file-name']);
  try { name = decodeURIComponent(name); } catch (_) { /* keep raw */ }
  const m = { id: uuid(), owner_id: ctx.me.id, mime: str(ctx.req.headers['content-type']) || 'application/octet-stream',
    name, size: ctx.raw.length, data: ctx.raw, created_at: now() };
  S.media.set(m.id, m);
  return { id: m.id, url: `/api/media/${m.id}`, mime: m.mime, name: m.name, size: m.size };
}
function getMedia(ctx) {
  const m = S.media.get(ctx.params.id);
  if (!m) notFound('Arquivo não encontrado.');
  return { raw: m.data, type: m.mime };
}
function announceUpdate(ctx) {
  const b = ctx.body;
  const code = parseInt(b.version_code, 10);
  if (!(code > 0)) fail(400, 'invalid_version', 'Versão inválida.');
  if (!S.media.has(str(b.media_id))) notFound('Arquivo não encontrado.');
  const ev = { type: 'app:update_available', version_code: code, version_name: str(b.version_name), media_id: str(b.media_id) };
  let sent = 0;
  for (const dev of S.sockets.keys()) sent += C.toDevice(dev, ev);
  return { ok: true, sent };
}
function getBadge(ctx) { return C.badge(ctx.me.id); }
function registerPush(ctx) {
  if (!str(ctx.body.token).trim()) fail(400, 'invalid_token', 'Token de push inválido.');
  ctx.session.push = { provider: str(ctx.body.provider), token: str(ctx.body.token) };
  return { ok: true };
}

// ---------- groups ----------
function createGroup(ctx) {
  const b = ctx.body;
  const me = ctx.me.id;
  sameUser(ctx, b.user_id);
  const ref = str(b.client_ref).trim();
  const refKey = `${me}\n${ref}`;
  if (ref && S.groupRefs.has(refKey)) {
    const r = S.groupRefs.get(refKey);
    return { group: C.groupJson(S.groups.get(r.group_id), me), not_added: r.not_added, already_created: true };
  }
  const name = str(b.name).trim();
  if (!name) fail(400, 'invalid_name', 'Informe o nome do grupo.');
  const g = {
    id: uuid(), name, description: str(b.description), avatar_color: '#00A884', avatar_media_id: str(b.avatar_media_id),
    created_by: me, created_at: now(), send_mode: C.checkSendMode(b.send_mode), all_members_admin: b.all_members_admin === true,
    allowed_sender_ids: [], members: new Map([[me, { role: 'owner', joined_at: now() }]]), ever: new Set([me]), removed: new Set(),
  };
  const { notAdded } = C.addMembersTo(g, me, b.members);
  S.groups.set(g.id, g);
  if (ref) S.groupRefs.set(refKey, { group_id: g.id, not_added: notAdded });
  C.groupEvent(g, 'group:member_added', [...g.members.keys()], { user_ids: [...g.members.keys()] });
  return { group: C.groupJson(g, me), not_added: notAdded, already_created: false };
}
function listGroups(ctx) {
  const me = ctx.me.id;
  return { groups: [...S.groups.values()].filter((g) => g.members.has(me)).map((g) => C.groupJson(g, me)) };
}
function getGroup(ctx) {
  sameUser(ctx, ctx.query.user_id);
  return { group: C.groupJson(C.getGroupFor(ctx.me.id, ctx.params.id, false), ctx.me.id) };
}
function leaveGroup(ctx) {
  sameUser(ctx, ctx.body.user_id);
  const g = C.getGroupFor(ctx.me.id, ctx.params.id, true);
  C.removeMember(g, ctx.me.id, false);
  return { ok: true };
}
function updateGroup(ctx) {
  const b = ctx.body;
  sameUser(ctx, b.user_id);
  const g = C.getGroupFor(ctx.me.id, ctx.params.id, true);
  C.requireAdmin(g, ctx.me.id);
  if (b.name !== undefined) {
    if (!str(b.name).trim()) fail(400, 'invalid_name', 'Informe o nome do grupo.');
    g.name = str(b.name).trim();
  }
  if (b.description !== undefined) g.description = str(b.description);
  if (b.avatar_media_id !== undefined) g.avatar_media_id = str(b.avatar_media_id);
  if (b.send_mode !== undefined) g.send_mode = C.checkSendMode(b.send_mode);
  if (b.all_members_admin !== undefined) g.all_members_admin = b.all_members_admin === true;
  if (Array.isArray(b.allowed_sender_ids)) g.allowed_sender_ids = [...new Set(b.allowed_sender_ids.map(str))];
  C.groupEvent(g, 'group:updated', [...g.members.keys()]);
  return { group: C.groupJson(g, ctx.me.id) };
}
function addGroupMembers(ctx) {
  sameUser(ctx, ctx.body.user_id);
  const g = C.getGroupFor(ctx.me.id, ctx.params.id, true);
  C.requireAdmin(g, ctx.me.id);
  const { added, notAdded } = C.addMembersTo(g, ctx.me.id, ctx.body.members);
  if (added.length) C.groupEvent(g, 'group:member_added', [...g.members.keys()], { user_ids: added });
  return { group: C.groupJson(g, ctx.me.id), not_added: notAdded };
}
function memberTarget(ctx) {
  const g = C.getGroupFor(ctx.me.id, ctx.params.id, true);
  C.requireAdmin(g, ctx.me.id);
  const mem = g.members.get(ctx.params.mid);
  if (!mem) notFound('Participante não encontrado.');
  if (mem.role === 'owner') fail(403, 'not_allowed', 'O criador do grupo não pode ser alterado nem removido.');
  return { g, mem };
}
function setMemberRole(ctx) {
  sameUser(ctx, ctx.body.user_id);
  const role = str(ctx.body.role);
  if (role !== 'admin' && role !== 'member') fail(400, 'invalid_role', 'Papel inválido.');
  const { g, mem } = memberTarget(ctx);
  mem.role = role;
  C.groupEvent(g, 'group:updated', [...g.members.keys()]);
  return { group: C.groupJson(g, ctx.me.id) };
}
function removeGroupMember(ctx) {
  sameUser(ctx, ctx.query.user_id);
  const { g } = memberTarget(ctx);
  C.removeMember(g, ctx.params.mid, ctx.params.mid !== ctx.me.id);
  return { group: C.groupJson(g, ctx.me.id) };
}
function muteGroup(ctx) {
  const g = C.getGroupFor(ctx.me.id, ctx.params.id, true);
  const muted = ctx.body.muted === true;
  S.mutes.set(`${ctx.me.id}\n${g.id}`, { muted, muted_until: muted ? Number(ctx.body.muted_until) || 0 : 0 });
  return { ok: true };
}
function getInvite(ctx) {
  const g = C.getGroupFor(ctx.me.id, ctx.params.id, true);
  C.requireAdmin(g, ctx.me.id);
  return C.inviteJson(C.currentInvite(g, ctx.me.id), g, ctx.me.id);
}
function resetInvite(ctx) {
  const g = C.getGroupFor(ctx.me.id, ctx.params.id, true);
  C.requireAdmin(g, ctx.me.id);
  C.currentInvite(g, ctx.me.id).status = 'revoked';
  return C.inviteJson(C.currentInvite(g, ctx.me.id), g, ctx.me.id);
}

// ---------- links ----------
// Link lookups (previews and redeems, found or not) per user in the last minute: past LINK_RATE → 429.
const LINK_RATE = 20;
const linkLookups = new Map();
function countLinkLookup(uid) {
  const recent = recentIn(linkLookups, uid, 60000);
  recent.push(now());
  if (recent.length > LINK_RATE) fail(429, 'rate_limited', 'Muitas tentativas com links. Aguarde um minuto e tente de novo.');
}

function previewLink(ctx) {
  countLinkLookup(ctx.me.id);
  return C.previewOf(C.resolveLink(ctx.query.link, ctx.me.id), ctx.me.id);
}

function redeemLink(ctx) {
  const b = ctx.body;
  const me = ctx.me;
  const key = str(b.idempotency_key).trim();
  const idem = `${me.id}\n${key}`;
  if (key && S.redeems.has(idem)) return S.redeems.get(idem);
  countLinkLookup(me.id);
  const r = C.resolveLink(b.link, me.id);
  // A contact code is added through POST /api/contacts, not redeemed as a link.
  if (r.kind === 'code') notFound('Adicione este contato pelo código.');
  const pv = C.previewOf(r, me.id);
  let out;
  if (r.kind === 'invite') {
    const { g } = r;
    if (!g.members.has(me.id)) {
      if (g.removed.has(me.id)) fail(403, 'removed_by_admin', 'Um administrador removeu você deste grupo. Para voltar, peça a um administrador que adicione você.');
      if (pv.status === 'full') fail(409, 'full', pv.detail);
      if (pv.status !== 'active') fail(410, pv.status, pv.detail || 'Este convite não está mais disponível.');
      if (str(b.link_id) !== pv.link_id || str(b.confirm) !== pv.confirm) fail(409, 'preview_stale', 'O convite mudou. Confira os dados e tente de novo.');
      g.members.set(me.id, { role: 'member', joined_at: now() });
      g.ever.add(me.id);
      C.groupEvent(g, 'group:member_added', [...g.members.keys()], { user_ids: [me.id] });
    }
    out = { kind: 'group_invite', group: C.groupJson(g, me.id) };
  } else {
    const t = r.target;
    if (t.id === me.id) fail(400, 'self', r.msg ? 'Este cartão é o seu próprio contato.' : 'Este link é da sua própria conta.');
    if (str(b.link_id) !== pv.link_id || str(b.confirm) !== pv.confirm) fail(409, 'preview_stale', 'Os dados deste contato mudaram. Confira e tente de novo.');
    if (C.trustOf(me.id, t.id) === 'revoked' && b.allow_unblock !== true) fail(409, 'blocked_by_you', 'Você bloqueou este contato.');
    C.setTrust(me.id, t.id, 'trusted');
    out = { kind: pv.kind, user: C.userJson(t, me.id) };
    if (C.trustOf(t.id, me.id) !== 'revoked') {
      out.message = C.msgJson(C.createMessage(me, { receiver_id: t.id, content: 'Oi! 👋', msg_type: 'text' }));
      out.user = C.userJson(t, me.id);
    }
  }
  if (key) S.redeems.set(idem, out);
  return out;
}

// ---------- mini apps ----------
function appOr404(id) {
  const a = S.apps.get(str(id));
  if (!a) notFound('Mini App não encontrado.');
  return a;
}
function declared(a, v) { return a.versions.get(v || a.current_version).scopes; }
function appJson(a) {
  return { app_id: a.app_id, name: a.name, description: a.description, owner_id: a.owner_id,
    current_version: a.current_version, scopes: declared(a) };
}
function ownerBrief(uid) {
  const u = S.users.get(uid);
  return { user_id: uid, name: u ? u.name : '', company_name: u && u.is_public_business ? u.name : '' };
}
function consentRec(uid, appId, create) {
  const k = `${uid}\n${appId}`;
  if (!S.consents.has(k) && create) S.consents.set(k, { revision: 0, sub: uuid(), grants: new Map() });
  return S.consents.get(k) || { revision: 0, sub: '', grants: new Map() };
}
function grantOf(uid, a, v) {
  const g = consentRec(uid, a.app_id, false).grants.get(v || a.current_version);
  return { scopes: g ? g.scopes : [], declined: g ? g.declined : [] };
}
function scopeList(v) {
  if (v === undefined || v === null) return [];
  if (!Array.isArray(v) || v.some((s) => typeof s !== 'string')) fail(400, 'invalid_scope', 'Lista de permissões inválida.');
  return [...new Set(v)];
}
function publishApp(ctx) {
  const b = ctx.body;
  const name = str(b.name).trim();
  const html = str(b.html);
  if (!name) fail(400, 'invalid_name', 'Informe o nome do Mini App.');
  if (!html.trim()) fail(400, 'invalid_html', 'O Mini App precisa de uma página HTML.');
  const scopes = scopeList(b.scopes);
  if (scopes.some((s) => !C.SCOPES.includes(s))) fail(400, 'invalid_scope', 'Permissão desconhecida.');
  let a;
  if (str(b.app_id).trim()) {
    a = appOr404(b.app_id);
    if (a.owner_id !== ctx.me.id) fail(403, 'not_owner', 'Este Mini App pertence a outra conta.');
  } else {
    a = { app_id: uuid(), owner_id: ctx.me.id, versions: new Map(), created_at: now() };
    S.apps.set(a.app_id, a);
  }
  const version = sha256(html);
  a.name = name;
  a.description = str(b.description);
  a.versions.set(version, { scopes, html, published_at: now() });
  a.current_version = version;
  return { app: appJson(a), declared: scopes };
}
function getApp(ctx) {
  const a = appOr404(ctx.params.id);
  return { app: appJson(a), owner: C.userJson(S.users.get(a.owner_id), ctx.me.id) };
}
function appPage(ctx) {
  const a = appOr404(ctx.params.id);
  const v = a.versions.get(str(ctx.query.version).trim() || a.current_version);
  if (!v) notFound('Versão do Mini App não encontrada.');
  return { raw: Buffer.from(v.html, 'utf8'), type: 'text/html; charset=utf-8' };
}
function catalog(ctx) {
  const owner = peerUser(ctx.query.owner_id);
  const apps = [...S.apps.values()].filter((a) => a.owner_id === owner.id);
  return { owner: ownerBrief(owner.id), apps: apps.map((a) => ({ app: appJson(a), declared: declared(a), grant: grantOf(ctx.me.id, a) })) };
}
function myApps(ctx) {
  return { apps: [...S.apps.values()].filter((a) => a.owner_id === ctx.me.id).map((a) => ({ app: appJson(a), declared: declared(a) })) };
}
function listConsents(ctx) {
  const out = [];
  for (const a of S.apps.values()) {
    const g = grantOf(ctx.me.id, a);
    if (!g.scopes.length && !g.declined.length) continue;
    const rec = consentRec(ctx.me.id, a.app_id, false);
    out.push({ app: appJson(a), owner: ownerBrief(a.owner_id), declared: declared(a), grant: g, sub: rec.sub, revision: rec.revision });
  }
  return { consents: out };
}
function getConsent(ctx) {
  const a = appOr404(ctx.params.id);
  const v = str(ctx.query.version).trim() || a.current_version;
  if (!a.versions.has(v)) notFound('Versão do Mini App não encontrada.');
  return { version: v, revision: consentRec(ctx.me.id, a.app_id, false).revision, declared: declared(a, v), grant: grantOf(ctx.me.id, a, v) };
}
function putConsent(ctx) {
  const a = appOr404(ctx.params.id);
  const scopes = scopeList(ctx.body.scopes);
  const declined = scopeList(ctx.body.declined);
  const decl = declared(a);
  if ([...scopes, ...declined].some((s) => !decl.includes(s)) || scopes.some((s) => declined.includes(s))) {
    fail(400, 'invalid_scope', 'As permissões desta versão mudaram. Reabra a janela de permissões.');
  }
  const rec = consentRec(ctx.me.id, a.app_id, true);
  if (Number(ctx.body.expected_revision) !== rec.revision) fail(409, 'revision_conflict', 'As permissões mudaram em outra tela. Confira e tente de novo.');
  rec.revision++;
  rec.grants.set(a.current_version, { scopes, declined });
  return { revision: rec.revision, version: a.current_version, grant: { scopes, declined } };
}
function revokeConsent(ctx) {
  const a = appOr404(ctx.params.id);
  const k = `${ctx.me.id}\n${a.app_id}`;
  if (S.consents.has(k)) { const rec = S.consents.get(k); rec.grants.clear(); rec.revision++; }
  return { ok: true };
}
// A page's action (§7 #51): ui_message goes into the chat the app was opened in, any other action to
// the app's owner, both as an mcp_app message from the caller; the same idempotency key answers the same.
function appAction(ctx) {
  const a = appOr404(ctx.params.id);
  const b = ctx.body;
  const action = str(b.action).trim();
  if (!action) fail(400, 'invalid_action', 'Ação inválida.');
  const idem = str(b.idempotency_key).trim();
  const key = `${ctx.me.id}\n${a.app_id}\n${idem}`;
  if (idem && S.appActions.has(key)) return S.appActions.get(key);
  const isMsg = action === 'ui_message';
  if (!grantOf(ctx.me.id, a).scopes.includes(isMsg ? 'message' : 'actions')) fail(403, 'scope_denied', 'O Mini App não tem essa permissão.');
  if (isMsg && b.user_confirmed !== true) fail(403, 'confirmation_required', 'Confirme o envio da mensagem.');
  const payload = b.payload && typeof b.payload === 'object' && !Array.isArray(b.payload) ? b.payload : {};
  const m = C.createMessage(ctx.me, { receiver_id: isMsg ? str(b.chat_id).trim() : a.owner_id,
    content: str(payload.text) || (isMsg ? '' : action), msg_type: 'mcp_app',
    media_data: { app_id: a.app_id, name: a.name, owner_id: a.owner_id, version_sha: a.current_version, action, payload } });
  const out = { ok: true, action, message: C.msgJson(m) };
  if (idem) S.appActions.set(key, out);
  return out;
}

// ---------- calls ----------
function listCalls(ctx) {
  sameUser(ctx, ctx.query.user_id);
  const me = ctx.me.id;
  const calls = [...S.calls.values()].filter((c) => c.caller_id === me || c.callee_id === me)
    .sort((a, b) => b.started_at - a.started_at).slice(0, 100);
  return { calls: calls.map(C.callJson) };
}
function callOr404(ctx) {
  const c = S.calls.get(low(ctx.params.id));
  if (!c || (c.caller_id !== ctx.me.id && c.callee_id !== ctx.me.id)) notFound('Chamada não encontrada.');
  return c;
}
function initiateCall(ctx) {
  const b = ctx.body;
  const me = ctx.me;
  sameUser(ctx, b.caller_id);
  const callee = peerUser(b.callee_id);
  if (callee.id === me.id) fail(400, 'invalid_callee', 'Você não pode ligar para si mesmo.');
  if (C.trustOf(callee.id, me.id) === 'revoked') fail(403, 'cannot_message', 'Este contato não aceita suas chamadas.');
  const busy = [...S.calls.values()].some((c) => C.LIVE.includes(c.status)
    && [c.caller_id, c.callee_id].some((id) => id === me.id || id === callee.id));
  if (busy) fail(409, 'busy', 'Ocupado em outra chamada.');
  const id = uuid().toLowerCase();
  const c = {
    id, call_id: id, caller_id: me.id, caller_name: me.name, caller_phone: me.phone, caller_color: me.avatar_color,
    callee_id: callee.id, callee_name: callee.name, callee_phone: callee.phone, callee_color: callee.avatar_color,
    call_type: 'audio', status: 'calling', started_at: now(), connected_at: 0, duration_sec: 0,
    audio_packets_caller: 0, audio_packets_callee: 0, caller_device_id: ctx.session.device_id, answered_device_id: '',
  };
  S.calls.set(id, c);
  if (C.toUser(callee.id, C.callEvent(c, 'call:incoming')) > 0) C.ringIfReached(c);
  return C.callEvent(c, 'call:initiated');
}
function acceptCall(ctx) {
  sameUser(ctx, ctx.body.user_id);
  const c = callOr404(ctx);
  if (c.callee_id !== ctx.me.id) fail(403, 'not_allowed', 'Só quem recebe a chamada pode atender.');
  if (c.status !== 'calling' && c.status !== 'ringing') fail(409, 'call_not_ringing', 'Esta chamada não está mais tocando.');
  const dev = ctx.session.device_id;
  c.status = 'connected';
  c.connected_at = now();
  c.answered_device_id = dev;
  const ev = C.callEvent(c, 'call:connected');
  setImmediate(() => {
    C.toDevice(dev, ev);
    C.toUser(c.caller_id, ev);
    C.toUser(c.callee_id, C.callEvent(c, 'call:answered_elsewhere'), dev);
  });
  return C.callJson(c);
}
function endCallRoute(ctx) {
  sameUser(ctx, ctx.body.user_id);
  const c = callOr404(ctx);
  if (!C.LIVE.includes(c.status)) fail(409, 'call_ended', 'Esta chamada já terminou.');
  C.endCall(c, str(ctx.body.reason) === 'rejected' ? 'rejected' : 'ended');
  return { ok: true, call: C.callJson(c) };
}

// ---------- table ----------
const R = [];
const noAuth = { auth: false };
function route(method, pattern, handler, opts) {
  const names = [];
  const re = new RegExp(`^${pattern.replace(/:(\w+)/g, (_, n) => { names.push(n); return '([^/]+)'; })}$`);
  R.push(Object.assign({ method, re, names, handler }, opts || {}));
}
route('POST', '/api/auth/register', register, noAuth);
route('POST', '/api/auth/login', loginPassword, noAuth);
route('POST', '/api/auth/google', googleAuth, noAuth);
route('GET', '/api/auth/google/nonce', googleNonce, noAuth);
route('POST', '/api/auth/logout', logout);
route('GET', '/api/me', getMe);
route('POST', '/api/me', updateMe);
route('POST', '/api/me/password', changePassword, { authFail: [403, 'sessao_invalida', 'Sua sessão não é mais válida. Entre novamente.'] });
route('POST', '/api/me/google', linkGoogle);
route('GET', '/api/devices', listDevices);
route('POST', '/api/devices/approve', approveDevice);
route('POST', '/api/devices/link-code', newLinkCode, noAuth);
route('GET', '/api/devices/link-code/:code', pollLinkCode, noAuth);
route('DELETE', '/api/devices/:id', disconnectDevice);
route('GET', '/api/contacts', listContacts);
route('POST', '/api/contacts', addContact);
route('POST', '/api/contacts/:id/license', setLicense);
route('GET', '/api/users/:id/keys', getKeys);
route('PUT', '/api/keys', putKeys);
route('POST', '/api/messages', sendMessage);
route('GET', '/api/messages', listMessages);
route('POST', '/api/messages/read', readMessages);
route('GET', '/api/sync', sync);
route('POST', '/api/media', uploadMedia, { raw: true });
route('GET', '/api/media/:id', getMedia);
route('POST', '/api/app/update', announceUpdate);
route('GET', '/api/badge', getBadge);
route('POST', '/api/push/register', registerPush);
route('GET', '/api/groups', listGroups);
route('POST', '/api/groups', createGroup);
route('GET', '/api/groups/:id', getGroup);
route('POST', '/api/groups/:id', updateGroup);
route('POST', '/api/groups/:id/leave', leaveGroup);
route('POST', '/api/groups/:id/members', addGroupMembers);
route('POST', '/api/groups/:id/members/:mid', setMemberRole);
route('DELETE', '/api/groups/:id/members/:mid', removeGroupMember);
route('POST', '/api/groups/:id/mute', muteGroup);
route('GET', '/api/groups/:id/invite', getInvite);
route('POST', '/api/groups/:id/invite/reset', resetInvite);
route('GET', '/api/links/preview', previewLink);
route('POST', '/api/links/redeem', redeemLink);
route('POST', '/api/miniapps/apps', publishApp);
route('GET', '/api/miniapps/catalog', catalog);
route('GET', '/api/miniapps/mine', myApps);
route('GET', '/api/miniapps/consents', listConsents);
route('GET', '/api/miniapps/app/:id', getApp);
route('GET', '/api/miniapps/app/:id/page', appPage);
route('GET', '/api/miniapps/app/:id/consent', getConsent);
route('PUT', '/api/miniapps/app/:id/consent', putConsent);
route('DELETE', '/api/miniapps/app/:id/consent', revokeConsent);
route('POST', '/api/miniapps/app/:id/actions', appAction);
route('GET', '/api/calls', listCalls);
route('POST', '/api/calls', initiateCall);
route('POST', '/api/calls/:id/accept', acceptCall);
route('POST', '/api/calls/:id/end', endCallRoute);

function match(method, pathname) {
  let pathOnly = false;
  for (const r of R) {
    const m = r.re.exec(pathname);
    if (!m) continue;
    if (r.method !== method) { pathOnly = true; continue; }
    const params = {};
    r.names.forEach((n, i) => { params[n] = decodeURIComponent(m[i + 1]); });
    return { r, params };
  }
  if (pathOnly) fail(405, 'method_not_allowed', 'Método não permitido.');
  return null;
}

module.exports = { match };
