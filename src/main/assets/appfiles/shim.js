/* Вместо скриптов tilda (их библиотека отдаёт пустыми): показать отложенные картинки. */
document.addEventListener('DOMContentLoaded', function () {
  var list = document.querySelectorAll('[data-original]');
  for (var i = 0; i < list.length; i++) {
    var el = list[i], src = el.getAttribute('data-original');
    if (el.tagName === 'IMG') el.src = src;
    else el.style.backgroundImage = 'url("' + src + '")';
  }
});
