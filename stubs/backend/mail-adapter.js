// Stand-in for a mail server: parse-server's email adapter that appends each mail to a file
// (options.file), one block per mail, instead of sending it.
const fs = require('fs');

module.exports = options => ({
  sendMail({ to, subject, text }) {
    fs.appendFileSync(options.file, `To: ${to}\nSubject: ${subject}\n\n${text}\n.\n`);
    return Promise.resolve();
  },
});
