// Stand-in for an SMS gateway: prints each text message instead of sending it.
const { post } = require('./outbox');

function send(to, text) {
  post({ kind: 'sms', to, text });
  return Promise.resolve();
}

module.exports = { send };
