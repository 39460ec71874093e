// The app's server logic: cloud functions and triggers that parse-server runs.
