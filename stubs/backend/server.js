// Stand-in backend for tests and tries: the real parse-server from npm on this machine's
// PostgreSQL, with the app's application id and client key. start.sh runs it.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const runDir = process.env.ASESOR_RUN_DIR || '/tmp/asesor-backend';
process.chdir(runDir);

ParseServer.startApp({
  appId: 'asesorAppId',
  clientKey: 'asesorClientKey',
  masterKey: 'asesorMasterKey',
  databaseURI: process.env.ASESOR_DATABASE_URI,
  serverURL: 'http://127.0.0.1:1337/parse',
  publicServerURL: 'http://127.0.0.1:1337/parse',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  appName: 'Asesor',
  logsFolder: path.join(runDir, 'logs'),
  allowClientClassCreation: true,
  cloud: path.join(__dirname, 'cloud.js'),
  filesAdapter: new FSFilesAdapter(),
  emailAdapter: {
    module: path.join(__dirname, 'mail-adapter.js'),
    options: { file: path.join(runDir, 'mails.txt') },
  },
  // An unknown address gets the server's error, not a silent success.
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
});
