// Local stand-in for the EmailJS send endpoint used by EmailClient.kt; prints the mail instead of sending it.
// Usage: node stubs/emailjs.js PORT
const http = require('http');

const port = Number(process.argv[2]);
if (!port) { console.error('usage: node stubs/emailjs.js PORT'); process.exit(2); }

const filled = (v) => (typeof v === 'string' || typeof v === 'number') && String(v).trim() !== '';

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const reply = (status, text) => {
      res.writeHead(status, { 'Content-Type': 'text/plain; charset=utf-8' });
      res.end(text);
    };
    if (req.method !== 'POST') return reply(405, 'Method Not Allowed');
    let body;
    try { body = JSON.parse(Buffer.concat(chunks).toString('utf8')); } catch (e) { body = null; }
    const p = body && body.template_params;
    const ok = body && typeof body === 'object' && ['service_id', 'template_id', 'user_id'].every((k) => filled(body[k])) &&
      p && typeof p === 'object' && ['to_email', 'passcode', 'time'].every((k) => filled(p[k]));
    if (!ok) return reply(400, 'The parameter is invalid');
    console.log(`mail to ${p.to_email}: code ${p.passcode} (valid until ${p.time})`);
    reply(200, 'OK');
  });
});

server.on('error', (e) => { console.error(e.message); process.exit(1); });
server.listen(port, '127.0.0.1', () => console.log(`emailjs listening on http://127.0.0.1:${port}`));
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => { server.close(); process.exit(0); });
