// The app's data model. parse-server makes these classes and fields at start; a field that a
// query names must exist, or PostgreSQL answers no rows (an unset hiddenFromList, for one).
const pointer = (targetClass) => ({ type: 'Pointer', targetClass });

// Any client may read and write; objects carry no ACLs of their own. The fields kept from
// clients are index.js's protectedFields.
const everyone = { '*': true };
const publicAccess = {
  find: everyone, count: everyone, get: everyone, create: everyone, update: everyone,
  delete: everyone, addField: everyone, protectedFields: {},
};

module.exports = {
  definitions: [
    {
      className: '_User',
      fields: {
        firstName: { type: 'String' },
        lastName: { type: 'String' },
        status: { type: 'String' },
        avatar: { type: 'File' },
        location: { type: 'GeoPoint' },
        followings: { type: 'Relation', targetClass: '_User' },
        phoneNumber: { type: 'String' },
        pendingPhoneNumber: { type: 'String' },
        lastVerificationDate: { type: 'Date' },
        registrationCode: { type: 'String' },
        registrationInstallation: { type: 'String' },
      },
      classLevelPermissions: publicAccess,
    },
    {
      className: 'Event',
      fields: {
        createdBy: pointer('_User'),
        name: { type: 'String' },
        description: { type: 'String' },
        date: { type: 'Date' },
        location: { type: 'String' },
        isPublic: { type: 'Boolean' },
        participantsCount: { type: 'Number' },
        wallMessagesCount: { type: 'Number' },
      },
      classLevelPermissions: publicAccess,
    },
    {
      className: 'Invitation',
      fields: {
        event: pointer('Event'),
        user: pointer('_User'),
        date: { type: 'Date' },
        join: { type: 'Boolean' },
        hiddenFromList: { type: 'Boolean' },
      },
      classLevelPermissions: publicAccess,
    },
    {
      className: 'EventWallMessage',
      fields: {
        event: pointer('Event'),
        user: pointer('_User'),
        message: { type: 'String' },
      },
      classLevelPermissions: publicAccess,
    },
  ],
};
