// Local stand-in for the Supabase REST API (PostgREST) used by SupabaseApi.kt; in-memory data.
// Usage: node stubs/supabase.js PORT [data.json]
const http = require('http');
const fs = require('fs');
const { URL } = require('url');

const port = Number(process.argv[2]);
if (!port) { console.error('usage: node stubs/supabase.js PORT [data.json]'); process.exit(2); }

const TABLES = ['messages', 'nicknames', 'authorized_users', 'ai_points', 'ai_signin', 'app_config'];
const db = {};
const nextId = {};
for (const t of TABLES) { db[t] = []; nextId[t] = 1; }

function insert(table, body) {
  const row = Object.assign({}, body);
  if (row.id === undefined || row.id === null) row.id = nextId[table];
  if (typeof row.id === 'number' && row.id >= nextId[table]) nextId[table] = row.id + 1;
  if (table === 'messages') {
    const defaults = { created_at: new Date().toISOString(), deleted: false, pinned: false,
      reply_to: null, image_url: null, image_source: null };
    for (const k in defaults) if (row[k] === undefined) row[k] = defaults[k];
  }
  if (table === 'authorized_users' && row.status === undefined) row.status = 'active';
  db[table].push(row);
  return row;
}

if (process.argv[3]) {
  const data = JSON.parse(fs.readFileSync(process.argv[3], 'utf8'));
  for (const t of Object.keys(data)) {
    if (!db[t]) { console.error('unknown table in data file: ' + t); process.exit(1); }
    for (const row of data[t]) insert(t, row);
  }
}

const RESERVED = ['select', 'order', 'limit', 'on_conflict'];

// Returns an array of [col, value] pairs from "col=eq.value" params, or null on an unsupported operator.
function parseFilters(params) {
  const filters = [];
  for (const [col, v] of params) {
    if (RESERVED.includes(col)) continue;
    if (!v.startsWith('eq.')) return null;
    filters.push([col, v.slice(3)]);
  }
  return filters;
}

function matches(row, filters) {
  return filters.every(([col, v]) => row[col] !== null && row[col] !== undefined && String(row[col]) === v);
}

function compare(a, b) {
  const an = a === null || a === undefined, bn = b === null || b === undefined;
  if (an || bn) return an === bn ? 0 : an ? 1 : -1; // nulls last when ascending
  if (typeof a === 'number' && typeof b === 'number') return a - b;
  return String(a) < String(b) ? -1 : String(a) > String(b) ? 1 : 0;
}

function project(rows, select) {
  if (!select || select === '*') return rows;
  const cols = select.split(',').map((c) => c.trim()).filter(Boolean);
  return rows.map((r) => {
    const out = {};
    for (const c of cols) out[c] = r[c] === undefined ? null : r[c];
    return out;
  });
}

function handle(req, body) {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (!req.headers.apikey) return [401, { message: 'No API key found in request' }];
  const m = url.pathname.match(/^\/rest\/v1\/([^/]+)\/?$/);
  if (!m) return [404, { message: 'not found' }];
  const table = decodeURIComponent(m[1]);
  if (!db[table]) return [404, { message: 'relation does not exist' }];
  const params = url.searchParams;
  const filters = parseFilters(params);
  if (!filters) return [400, { message: 'only eq filters are supported' }];
  const wantRows = /return=representation/.test(req.headers.prefer || '');

  if (req.method === 'GET') {
    let rows = db[table].filter((r) => matches(r, filters));
    const order = params.get('order');
    if (order) {
      const [col, dir] = order.split('.');
      rows = rows.slice().sort((a, b) => (dir === 'desc' ? -1 : 1) * compare(a[col], b[col]));
    }
    const limit = parseInt(params.get('limit'), 10);
    if (limit >= 0) rows = rows.slice(0, limit);
    return [200, project(rows, params.get('select'))];
  }

  if (req.method !== 'POST' && req.method !== 'PATCH') return [405, { message: 'method not allowed' }];
  let data;
  try { data = JSON.parse(body); } catch (e) { return [400, { message: 'invalid JSON body' }]; }

  if (req.method === 'POST') {
    const items = Array.isArray(data) ? data : [data];
    if (!items.every((x) => x && typeof x === 'object' && !Array.isArray(x))) {
      return [400, { message: 'body must be an object or an array of objects' }];
    }
    const conflictCol = params.get('on_conflict');
    const findExisting = (col, v) => db[table].find((r) => r[col] !== undefined && r[col] !== null && String(r[col]) === String(v));
    if (table === 'authorized_users' && conflictCol !== 'email') {
      const seen = new Set(db[table].map((r) => r.email));
      for (const x of items) {
        if (seen.has(x.email)) return [409, { code: '23505', message: 'duplicate key value violates unique constraint' }];
        seen.add(x.email);
      }
    }
    // Without "Prefer: resolution=merge-duplicates" an existing on_conflict key is a conflict, as in PostgREST.
    const merge = /resolution=merge-duplicates/.test(req.headers.prefer || '');
    if (conflictCol && !merge && items.some((x) => x[conflictCol] !== undefined && findExisting(conflictCol, x[conflictCol]))) {
      return [409, { code: '23505', message: 'duplicate key value violates unique constraint' }];
    }
    const out = items.map((x) => {
      const existing = conflictCol && x[conflictCol] !== undefined ? findExisting(conflictCol, x[conflictCol]) : null;
      return existing ? Object.assign(existing, x, { id: existing.id }) : insert(table, x);
    });
    return [201, wantRows ? project(out, params.get('select')) : null];
  }

  // PATCH
  if (!data || typeof data !== 'object' || Array.isArray(data)) return [400, { message: 'body must be an object' }];
  const rows = db[table].filter((r) => matches(r, filters));
  for (const r of rows) Object.assign(r, data);
  return wantRows ? [200, project(rows, params.get('select'))] : [204, null];
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    let status, payload;
    try {
      [status, payload] = handle(req, Buffer.concat(chunks).toString('utf8'));
    } catch (e) {
      [status, payload] = [500, { message: String(e && e.message) }];
    }
    const path = req.url.split('?')[0];
    console.log(`${req.method} ${path} ${status}`);
    if (payload === null) { res.writeHead(status); res.end(); return; }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(payload));
  });
});

server.on('error', (e) => { console.error(e.message); process.exit(1); });
server.listen(port, '127.0.0.1', () => console.log(`supabase listening on http://127.0.0.1:${port}`));
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => { server.close(); process.exit(0); });
