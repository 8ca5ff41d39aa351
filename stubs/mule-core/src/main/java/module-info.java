// Stand-in module descriptor for the host's org.mule.runtime.core module.
module org.mule.runtime.core {
  
}
