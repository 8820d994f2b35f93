// Stand-in for the push service (FCM / APNs): parse-server's push adapter that appends each push
// (its channels or where-clause, its data and the number of installations it reached) to a file
// (options.file), one block per push, and reports it sent to each of those installations.
const fs = require('fs');

module.exports = options => ({
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    const to = body.channels ? `Channels: ${body.channels.join(', ')}` : `Where: ${JSON.stringify(body.where)}`;
    fs.appendFileSync(options.file, `${to}\nInstallations: ${installations.length}\n\n${JSON.stringify(body.data)}\n.\n`);
    return Promise.resolve(installations.map(device => ({ device, transmitted: true })));
  },
});
