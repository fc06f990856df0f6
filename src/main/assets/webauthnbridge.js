function () {
  // The page's navigator.credentials.create/get({publicKey}) go to the app's authenticator
  // (webauthnbridgejava); its answer comes back through webauthnbridge.handleResolve, or
  // handleReject when the user cancels or the authenticator fails.
  if (window.webauthnbridge) {
    return;
  }
  function toPlain(value) {
    if (value instanceof ArrayBuffer) {
      return new Uint8Array(value);
    }
    if (ArrayBuffer.isView(value)) {
      return new Uint8Array(value.buffer, value.byteOffset, value.byteLength);
    }
    if (Array.isArray(value)) {
      return value.map(toPlain);
    }
    if (value && typeof value === 'object') {
      var out = {};
      for (var key in value) {
        out[key] = toPlain(value[key]);
      }
      return out;
    }
    return value;
  }
  function fromBase64Url(text) {
    var b64 = text.replace(/-/g, '+').replace(/_/g, '/');
    while (b64.length % 4) {
      b64 += '=';
    }
    var bin = atob(b64);
    var bytes = new Uint8Array(bin.length);
    for (var i = 0; i < bin.length; i++) {
      bytes[i] = bin.charCodeAt(i);
    }
    return bytes.buffer;
  }
  var pending = null;
  window.webauthnbridge = {
    handleResolve: function (credential) {
      if (!pending) {
        return;
      }
      var r = credential.response;
      var response = { clientDataJSON: fromBase64Url(r.clientDataJsonB64) };
      if (r.attestationObjectB64) {
        response.attestationObject = fromBase64Url(r.attestationObjectB64);
      } else {
        response.authenticatorData = fromBase64Url(r.authenticatorDataB64);
        response.signature = fromBase64Url(r.signatureB64);
      }
      pending.resolve({ type: credential.type, id: credential.id, rawId: fromBase64Url(credential.rawId),
        response: response, getClientExtensionResults: function () { return {}; } });
      pending = null;
    },
    handleReject: function (message) {
      if (!pending) {
        return;
      }
      pending.reject(new DOMException(message, 'NotAllowedError'));
      pending = null;
    }
  };
  function call(method, options) {
    return new Promise(function (resolve, reject) {
      pending = { resolve: resolve, reject: reject };
      window.webauthnbridgejava[method](JSON.stringify({ publicKey: toPlain(options.publicKey) }));
    });
  }
  var credentials = navigator.credentials;
  var originalCreate = credentials.create.bind(credentials);
  var originalGet = credentials.get.bind(credentials);
  credentials.create = function (options) {
    return options && options.publicKey ? call('create', options) : originalCreate(options);
  };
  credentials.get = function (options) {
    return options && options.publicKey ? call('get', options) : originalGet(options);
  };
}
