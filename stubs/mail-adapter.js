// Stand-in for a mail service: parse-server's emailAdapter, printing each mail instead of sending it.
const { post } = require('./outbox');

module.exports = function MailAdapter() {
  return {
    sendMail({ to, subject, text }) {
      post({ kind: 'mail', to, subject, text });
      return Promise.resolve();
    },
  };
};
