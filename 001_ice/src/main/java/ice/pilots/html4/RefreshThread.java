package ice.pilots.html4;

// SKELETON (owner: DOM): <meta http-equiv="refresh" content="n; URL=...">
class RefreshThread extends Thread {

    RefreshThread(ThePilot pilot, String content) { }
}
