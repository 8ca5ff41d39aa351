// Stand-in module descriptor for the host's org.mule.runtime.http.api module.
module org.mule.runtime.http.api {
  requires transitive org.mule.runtime.core;
}
