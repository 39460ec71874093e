// The app's server logic: cloud functions and triggers that parse-server runs.
const crypto = require('crypto');
const sms = require('../../stubs/sms');

// The app counts the same five minutes down on its verification screen.
const CODE_LIFETIME_MS = 5 * 60 * 1000;

function fail(message) {
  return new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

async function signedInUser(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Please sign in first.');
  }
  return request.user.fetch({ useMasterKey: true });
}

// Texts a new 6-digit code to "phoneNumber" (E.164), or with none to the pending number again.
// The code stays on the server: registrationCode is a protected field, read only with the master key.
Parse.Cloud.define('sendVerificationSms', async (request) => {
  const user = await signedInUser(request);
  const phoneNumber = request.params.phoneNumber || user.get('pendingPhoneNumber');
  if (!phoneNumber) {
    throw fail('There is no phone number to verify.');
  }
  if (!/^\+[1-9]\d{6,14}$/.test(phoneNumber)) {
    throw fail('The phone number is not valid.');
  }

  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  user.set('pendingPhoneNumber', phoneNumber);
  user.set('registrationCode', code);
  user.set('registrationInstallation', request.installationId);
  user.set('lastVerificationDate', new Date());
  await user.save(null, { useMasterKey: true });

  await sms.send(phoneNumber, `Your WhimAct verification code is ${code}. It expires in 5 minutes.`);
  return 'sent';
});

// Checks "verificationCode" against the code last sent; a right one makes the pending number the user's.
Parse.Cloud.define('verifyPhoneNumber', async (request) => {
  const user = await signedInUser(request);
  const pendingPhoneNumber = user.get('pendingPhoneNumber');
  const code = user.get('registrationCode');
  const sentAt = user.get('lastVerificationDate');
  if (!pendingPhoneNumber || !code) {
    throw fail('No verification is pending. Please request a new code.');
  }
  if (!sentAt || Date.now() - sentAt.getTime() > CODE_LIFETIME_MS) {
    throw fail('The verification code has expired. Please request a new one.');
  }
  if (String(request.params.verificationCode) !== code) {
    throw fail('The verification code is not correct.');
  }

  user.set('phoneNumber', pendingPhoneNumber);
  user.set('pendingPhoneNumber', '');
  user.unset('registrationCode');
  await user.save(null, { useMasterKey: true });
  return 'verified';
});

// A new invitation starts as not joined, so that "join" sorts joined ones first (ParticipantsActivity).
Parse.Cloud.beforeSave('Invitation', (request) => {
  if (!request.original && request.object.get('join') === undefined) {
    request.object.set('join', false);
  }
});

// Sets a count on the event. A fresh Event object carries it, so that the request's pointer is
// not written back into the client's save response.
async function setEventCount(eventPointer, field, query) {
  const count = await query.equalTo('event', eventPointer).count({ useMasterKey: true });
  const event = new Parse.Object('Event');
  event.id = eventPointer.id;
  event.set(field, count);
  await event.save(null, { useMasterKey: true });
}

// Event.participantsCount: the event's joined invitations.
Parse.Cloud.afterSave('Invitation', (request) => setEventCount(request.object.get('event'),
  'participantsCount', new Parse.Query('Invitation').equalTo('join', true)));

// Event.wallMessagesCount: the messages on the event's wall.
Parse.Cloud.afterSave('EventWallMessage', (request) => setEventCount(request.object.get('event'),
  'wallMessagesCount', new Parse.Query('EventWallMessage')));
