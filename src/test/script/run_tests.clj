;; clojure-maven-plugin's test script: runs the test namespaces named in the properties file the
;; plugin passes as the first argument, prints the totals and exits with the count of failures and
;; errors.
(require 'clojure.test)

(let [props (doto (java.util.Properties.)
              (.load (java.io.FileInputStream. ^String (first *command-line-args*))))
      namespaces (for [[key value] props :when (.startsWith ^String key "ns.")] (symbol value))
      _ (apply require namespaces)
      {:keys [test pass fail error]} (apply clojure.test/run-tests namespaces)]
  (println (str "Tests run: " test ", Assertions: " pass ", Failures: " fail ", Errors: " error))
  (shutdown-agents)
  (System/exit (+ fail error)))
