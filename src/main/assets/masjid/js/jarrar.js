// The kiosk page: the clock (window.currentTime, H:mm:ss), and today's and tomorrow's rows of
// js/calendar.js (Jarrar, rows with Date dd/MM/yyyy) as window.todayPrayers / window.tomorrowPrayers.
var COLUMNS = ['Date', 'Day', 'Fajr', 'Shuruq', 'Imsak', 'Dhuhr', 'Asr', 'Maghrib', 'Isha'];
var SHOWN = ['Fajr', 'Shuruq', 'Dhuhr', 'Asr', 'Maghrib', 'Isha'];
var shownDay = null;

function pad(n) { return (n < 10 ? '0' : '') + n; }

function rowFor(d) {
  var key = pad(d.getDate()) + '/' + pad(d.getMonth() + 1) + '/' + d.getFullYear();
  var rows = (typeof Jarrar !== 'undefined' && Jarrar) || [];
  for (var i = 0; i < rows.length; i++) {
    if (rows[i].Date === key) return COLUMNS.map(function (c) { return rows[i][c]; });
  }
  return [];
}

function showTimes(now) {
  var tomorrow = new Date(now.getFullYear(), now.getMonth(), now.getDate() + 1);
  window.todayPrayers = rowFor(now);
  window.tomorrowPrayers = rowFor(tomorrow);
  document.getElementById('date').textContent = window.todayPrayers[0] || '';
  var html = '';
  SHOWN.forEach(function (name) {
    html += '<tr><td class="name">' + name + '</td><td>' +
      (window.todayPrayers[COLUMNS.indexOf(name)] || '--:--') + '</td></tr>';
  });
  document.getElementById('times').innerHTML = html;
  shownDay = now.getDate();
}

function tick() {
  var now = new Date();
  window.currentTime = now.getHours() + ':' + pad(now.getMinutes()) + ':' + pad(now.getSeconds());
  document.getElementById('clock').textContent = window.currentTime;
  if (shownDay !== now.getDate()) showTimes(now);
}

window.onload = function () {
  tick();
  setInterval(tick, 1000);
  // The page loaded: keep a pending web UI update.
  var xhr = new XMLHttpRequest();
  xhr.open('GET', 'http://127.0.0.1:5000/confirmUpdate');
  xhr.send();
};
