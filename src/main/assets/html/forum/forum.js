// Called by the app after a like, unlike or thank: puts the new social line into the post.
function updateUI(elementId, html) {
    var element = document.getElementById(elementId);
    if (element) {
        element.innerHTML = html;
    }
}
