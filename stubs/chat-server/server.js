#!/usr/bin/env node
// Stand-in for the chat server of the Android app br.com.renlelor.chat, for tests and local runs.
// It keeps everything in memory and is NOT the real server. The wire contract it speaks is
// shared/gaps/NetworkClient-and-API.md (its §8 lists this stand-in's own choices).
//
// Usage: node stubs/chat-server/server.js --dir <stateDir> [--port N]
// HTTPS (REST) and the WebSocket (/ws) share one port on 127.0.0.1; <stateDir> gets cert.pem,
// key.pem, truststore.p12 (password "changeit"), url and pid.
// POST /api/app/update {version_code, version_name, media_id (an APK from POST /api/media)} sends
// app:update_available with those three fields to every connected socket.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const { execFileSync } = require('child_process');
const { WebSocketServer } = require('ws');
const C = require('./core');
const routes = require('./routes');

function parseArgs(argv) {
  const o = { dir: '', port: 0 };
  for (let i = 0; i < argv.length; i++) {
    if (argv[i] === '--dir') o.dir = argv[++i] || '';
    else if (argv[i] === '--port') o.port = parseInt(argv[++i], 10) || 0;
    else throw new Error(`unknown argument: ${argv[i]}`);
  }
  if (!o.dir) throw new Error('usage: node server.js --dir <stateDir> [--port N]');
  return o;
}

function ensureCertificate(dir) {
  const cert = path.join(dir, 'cert.pem');
  const key = path.join(dir, 'key.pem');
  const store = path.join(dir, 'truststore.p12');
  const quiet = { stdio: ['ignore', 'ignore', 'pipe'] };
  if (!fs.existsSync(cert) || !fs.existsSync(key)) {
    execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
      '-days', '3650', '-subj', '/CN=localhost', '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost'], quiet);
    fs.rmSync(store, { force: true });
  }
  if (!fs.existsSync(store)) {
    execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'chat-server', '-file', cert,
      '-keystore', store, '-storetype', 'PKCS12', '-storepass', 'changeit'], quiet);
  }
  return { cert: fs.readFileSync(cert), key: fs.readFileSync(key) };
}

function sendJson(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj), 'utf8');
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}
function errorBody(e) {
  return Object.assign({ status: e.status, code: e.code, detail: e.detail }, e.extra);
}

// Reads the body up to `limit` bytes; a larger one ends in 413 too_large.
function readBody(req, limit) {
  return new Promise((resolve, reject) => {
    if (Number(req.headers['content-length']) > limit) {
      req.resume();
      reject(new C.ApiError(413, 'too_large', 'O arquivo passa do limite de 50 MB.'));
      return;
    }
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size <= limit) chunks.push(c); });
    req.on('end', () => (size > limit
      ? reject(new C.ApiError(413, 'too_large', 'O arquivo passa do limite de 50 MB.'))
      : resolve(Buffer.concat(chunks))));
    req.on('error', reject);
  });
}

async function handle(req, res) {
  try {
    const url = new URL(req.url, 'https://127.0.0.1');
    const found = routes.match(req.method, url.pathname);
    if (!found) C.notFound('Recurso não encontrado.');
    const { r, params } = found;
    const ctx = { req, params, query: Object.fromEntries(url.searchParams), body: {} };
    if (r.auth !== false) {
      ctx.session = C.sessionFromHeader(req.headers.authorization);
      if (!ctx.session) {
        const [status, code, detail] = r.authFail || [401, 'unauthorized', 'Sua sessão expirou. Entre novamente.'];
        C.fail(status, code, detail);
      }
      ctx.me = C.S.users.get(ctx.session.user_id);
    }
    if (r.raw) ctx.raw = await readBody(req, C.MEDIA_MAX);
    else if (req.method !== 'GET' && req.method !== 'DELETE') {
      const buf = await readBody(req, C.MEDIA_MAX);
      if (buf.length) {
        try { ctx.body = JSON.parse(buf.toString('utf8')); } catch (_) { C.fail(400, 'invalid_json', 'Pedido inválido.'); }
        if (!ctx.body || typeof ctx.body !== 'object' || Array.isArray(ctx.body)) C.fail(400, 'invalid_json', 'Pedido inválido.');
      }
    } else req.resume();
    const out = r.handler(ctx);
    if (out && Buffer.isBuffer(out.raw)) {
      res.writeHead(200, { 'Content-Type': out.type, 'Content-Length': out.raw.length });
      res.end(out.raw);
    } else sendJson(res, 200, out);
  } catch (e) {
    if (e instanceof C.ApiError) sendJson(res, e.status, errorBody(e));
    else {
      console.error(e);
      sendJson(res, 500, { status: 500, code: 'internal', detail: 'Erro interno do servidor. Tente novamente.' });
    }
  }
}

function main() {
  const opts = parseArgs(process.argv.slice(2));
  fs.mkdirSync(opts.dir, { recursive: true });
  const server = https.createServer(ensureCertificate(opts.dir), handle);
  const wss = new WebSocketServer({ noServer: true, maxPayload: 4 * 1024 * 1024 });

  server.on('upgrade', (req, socket, head) => {
    const reject = (status, text, obj) => {
      const body = JSON.stringify(obj);
      socket.end(`HTTP/1.1 ${status} ${text}\r\nContent-Type: application/json; charset=utf-8\r\n`
        + `Content-Length: ${Buffer.byteLength(body)}\r\nConnection: close\r\n\r\n${body}`);
    };
    if (new URL(req.url, 'https://127.0.0.1').pathname !== '/ws') {
      reject(404, 'Not Found', { status: 404, code: 'not_found', detail: 'Recurso não encontrado.' });
      return;
    }
    const s = C.sessionFromHeader(req.headers.authorization);
    if (!s) {
      reject(401, 'Unauthorized', { status: 401, code: 'unauthorized', detail: 'Sua sessão expirou. Entre novamente.' });
      return;
    }
    wss.handleUpgrade(req, socket, head, (ws) => C.attachSocket(ws, s));
  });

  setInterval(C.sweepCalls, 1000).unref();

  server.listen(opts.port, '127.0.0.1', () => {
    const url = `https://127.0.0.1:${server.address().port}`;
    fs.writeFileSync(path.join(opts.dir, 'url'), `${url}\n`);
    fs.writeFileSync(path.join(opts.dir, 'pid'), `${process.pid}\n`);
    process.stdout.write(`chat-server listening ${url}\n`);
  });

  const stop = () => {
    for (const ws of wss.clients) ws.terminate();
    server.close();
    server.closeAllConnections();
    process.exit(0);
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main();
