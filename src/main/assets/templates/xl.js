// Page side of XLWebView: the app calls these functions through loadUrl("javascript:..."),
// and the page's links call the app back through xl:// addresses.
function $(id) { return document.getElementById(id); }
function setText(id, text) {
	var e = $(id);
	if (e && text !== undefined && text !== null && text !== '') e.textContent = text;
}

function xlSetProfile(userName, profileUrl) {
	setText('userName', userName);
	if (profileUrl) $('profile').src = profileUrl;
}
function xlEntitle(title) { setText('title', title); }
function xlSetDate(month, day) { setText('month', month); setText('day', day); }
function xlSetTimeslot(startTime, endTime) { setText('timeslot', startTime + ' - ' + endTime); }
function xlPinLocation(place) { setText('place', place); }
function xlInviteFriends(showup, total) { setText('people', showup + '/' + total + '人'); }
function xlSelectPayment(payment) { setText('payment', payment); }
function xlAddPhoto(url) {
	if (!url) return;
	$('photo').src = url;
	$('photoLink').style.display = 'block';
}
function xlAddVoice() { var v = $('voice'); v.style.display = 'inline-block'; v.className = ''; v.textContent = '播放语音'; }
function xlPlayVoice() { $('voice').className = 'playing'; $('voice').textContent = '正在播放...'; }
function xlStopVoice() { xlAddVoice(); }
function xlDisableVoice() { $('voice').className = 'disabled'; $('voice').textContent = '语音不可用'; }

// entity: {userId, profileUri, hostId, userName, title, imageUri, location, recordUri, paymentType}
function xlPreviewLing(entity) {
	xlSetProfile(entity.userName, entity.profileUri);
	xlEntitle(entity.title);
	xlPinLocation(entity.location);
	xlSelectPayment(entity.paymentType);
	xlAddPhoto(entity.imageUri);
	if (entity.recordUri) xlAddVoice();
}

// Only the default page is told which template it stands in for.
function xlLoadContent(templateName, shareBaseUrl) {
	document.body.setAttribute('data-template', templateName);
	document.body.setAttribute('data-share', shareBaseUrl);
	setText('templateName', templateName);
}
