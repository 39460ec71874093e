// WhimAct backend: parse-server on PostgreSQL, with the app's cloud code. Started by start.sh.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const MailAdapter = require('../stubs/mail-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;

const server = new ParseServer({
  databaseURI: process.env.DATABASE_URI,
  appId: 'whimact',
  clientKey: 'whimactClientKey',
  masterKey: process.env.MASTER_KEY || 'whimactMasterKey',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL,
  publicServerURL: serverURL,
  appName: 'WhimAct',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  schema: require('./schema'),
  filesAdapter: new FSFilesAdapter(),
  emailAdapter: MailAdapter(),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  // Signed-in users find each other by email; the verification code stays with the server.
  protectedFields: { _User: { '*': ['registrationCode', 'registrationInstallation'] } },
  protectedFieldsOwnerExempt: false,
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server listening on ${serverURL}`));
});
