// Stand-in helper: appends what a stand-in would send to the outbox file and the server's log.
const fs = require('fs');
const path = require('path');

const runDir = process.env.WHIMACT_RUN_DIR || '/tmp/whimact';

function post(message) {
  const line = JSON.stringify(Object.assign({ sentAt: new Date().toISOString() }, message));
  fs.mkdirSync(runDir, { recursive: true });
  fs.appendFileSync(path.join(runDir, 'outbox.log'), line + '\n');
  console.log('[outbox] ' + line);
}

module.exports = { post };
