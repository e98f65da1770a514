// Local stand-in for an OpenAI-style chat-completions model server; runs no model, echoes the last user message.
// Usage: node stubs/glm.js PORT   (env GLM_FAIL_MODELS=a,b makes those models answer HTTP 500)
const http = require('http');

const port = Number(process.argv[2]);
if (!port) { console.error('usage: node stubs/glm.js PORT'); process.exit(2); }

const failModels = (process.env.GLM_FAIL_MODELS || '').split(',').map((s) => s.trim()).filter(Boolean);
let counter = 0;

function text(content) {
  if (Array.isArray(content)) return content.map((part) => (part && part.text) || '').join('');
  return content === undefined || content === null ? '' : String(content);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const reply = (status, obj) => {
      res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
      res.end(JSON.stringify(obj));
    };
    const fail = (status, message) => reply(status, { error: { message } });
    if (req.method !== 'POST') return fail(405, 'method not allowed');
    if (!/^Bearer\s+\S+/i.test(req.headers.authorization || '')) return fail(401, 'missing bearer token');
    let body;
    try { body = JSON.parse(Buffer.concat(chunks).toString('utf8')); } catch (e) { return fail(400, 'invalid JSON body'); }
    if (!body || typeof body.model !== 'string' || !Array.isArray(body.messages)) {
      return fail(400, 'model (string) and messages (array) are required');
    }
    const model = body.model;
    if (failModels.includes(model)) return fail(500, `model ${model} unavailable`);
    const lastUser = body.messages.filter((m) => m && m.role === 'user').pop();
    const content = `[${model}] 收到：${text(lastUser && lastUser.content)}`;
    counter += 1;
    reply(200, {
      id: `stub-${counter}`, object: 'chat.completion', model,
      choices: [{ index: 0, message: { role: 'assistant', content }, finish_reason: 'stop' }],
    });
  });
});

server.on('error', (e) => { console.error(e.message); process.exit(1); });
server.listen(port, '127.0.0.1', () => console.log(`glm listening on http://127.0.0.1:${port}`));
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => { server.close(); process.exit(0); });
