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
  // Stands in for the hosted Parse's client-push setting: the app's own pushes (POST /parse/push
  // with its application id and client key) get the master key that parse-server asks for.
  middleware: (req, res, next) => {
    if (req.method === 'POST' && req.path === '/parse/push' && req.get('X-Parse-Application-Id') === 'asesorAppId'
        && req.get('X-Parse-Client-Key') === 'asesorClientKey') {
      req.headers['x-parse-master-key'] = 'asesorMasterKey';
    }
    next();
  },
  push: {
    adapter: {
      module: path.join(__dirname, 'push-adapter.js'),
      options: { file: path.join(runDir, 'pushes.txt') },
    },
  },
  emailAdapter: {
    module: path.join(__dirname, 'mail-adapter.js'),
    options: { file: path.join(runDir, 'mails.txt') },
  },
  // An unknown address gets the server's error, not a silent success.
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
});
