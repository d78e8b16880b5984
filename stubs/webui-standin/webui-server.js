// Plain stand-in for the studio's Node web UI (a separate program that is not here), in the layout
// NodeProcControl starts: it answers the health probe and hands every other request to the Java
// server, as the web UI's API proxy does. Run by the machine's Node.js through nodejs-system/bin/node.
const http = require('http');

const port = Number(process.env.PORT || 8006);
const target = new URL(`${process.env.STUDIO_SERVER_HOST || 'http://127.0.0.1'}:${process.env.STUDIO_SERVER_PORT}`);

const server = http.createServer((req, res) => {
  if (req.url.split('?')[0].endsWith('/webui/api/healthz')) {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ status: 'ok' }));
    return;
  }
  const upstream = http.request({
    hostname: target.hostname,
    port: target.port,
    method: req.method,
    path: req.url,
    headers: { ...req.headers, host: `${target.hostname}:${target.port}` },
  }, (answer) => {
    res.writeHead(answer.statusCode, answer.headers);
    answer.pipe(res);
  });
  upstream.on('error', (err) => {
    res.writeHead(502, { 'Content-Type': 'text/plain' });
    res.end(`studio server unreachable: ${err.message}`);
  });
  req.pipe(upstream);
});

server.listen(port, '127.0.0.1', () => console.log(`web UI stand-in on 127.0.0.1:${port} -> ${target.href}`));
