// One script for every page: on deviceready it binds JBLG4Plugin's listener, prints each event and
// each answer in a <pre>, and builds one control per action named in <body data-actions>, with a
// text input for each key that JBLG4Plugin.execute reads from the action's argument object.
var KEYS = {
  setADMPreset: ['presetName', 'presetIndex'], getADMPreset: ['presetIndex'],
  retrieveADMPresets: ['deviceAddress'], setFeature: ['feature', 'value'], getSpeakerData: ['htmlPage'],
  setDeviceSetting: ['deviceAddress', 'key', 'value'], setBlinkState: ['deviceAddress', 'value'],
  setSelectedSlot: ['selectedSlot'], setDemoMode: ['demoMode'], peripheralActivity: ['deviceAddress'],
  networkAdd: ['deviceAddress'], networkRelease: ['deviceAddress'],
  deviceDisconnect: ['deviceAddress'], deviceDeleteFromNetwork: ['deviceAddress']
};
var out;

function show(label, result) {
  if (result !== undefined) out.textContent += label + ': ' + JSON.stringify(result) + '\n';
}

function run(action, args) {
  cordova.exec(function (r) { show(action, r); }, function (e) { show(action + ' failed', e); },
    'JBLG4Plugin', action, args);
}

document.addEventListener('deviceready', function () {
  (document.body.dataset.actions || '').split(/\s+/).filter(Boolean).forEach(function (action) {
    var div = document.body.appendChild(document.createElement('div'));
    var inputs = (KEYS[action] || []).map(function (key) {
      var input = div.appendChild(document.createElement('input'));
      input.placeholder = key;
      if (key == 'htmlPage') input.value = location.pathname.split('/').pop();
      return input;
    });
    var button = div.appendChild(document.createElement('button'));
    button.textContent = action;
    button.onclick = function () {
      var arg = {};
      inputs.forEach(function (input) { arg[input.placeholder] = input.value; });
      run(action, inputs.length ? [arg] : []);
    };
  });
  out = document.body.appendChild(document.createElement('pre'));
  run('bindListener', []);
});
